package jep.python;

/**
 * Stand-in for Jep's PyObject (black.ninia:jep): a Python object that has no Java form. The object stays in
 * the python3 process of the SharedInterpreter that returned it; this handle can be passed back to that
 * interpreter's invoke while it is open.
 */
public class PyObject {
}
