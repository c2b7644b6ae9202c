# Stand-in for the CPython that Jep (black.ninia:jep) embeds: jep.SharedInterpreter runs this file in a python3
# process, one process per interpreter.
# Requests on standard input: an operation byte and its values: E exec(code), R runScript(path),
# V invoke(name, arguments), C close. Answers on the original standard output: P printed text, K result, X error.
# Values: N None, S str, B bool, I int (64 bits), D float, L list, T tuple, M dict, O handle of any other object.
import builtins
import io
import numbers
import os
import struct
import sys

requests = sys.stdin.buffer
answers = os.fdopen(os.dup(1), 'wb')
os.dup2(2, 1)  # what is written straight to the descriptor must not mix with the answers
sys.argv = ['']

handles = []
scope = {'__name__': '__main__', '__builtins__': builtins}


def read(size):
    data = requests.read(size)
    if len(data) < size:
        raise EOFError('the request ended early')
    return data


def read_int():
    return struct.unpack('>i', read(4))[0]


def read_text():
    return read(read_int()).decode('utf-8')


def read_value():
    tag = read(1)
    if tag == b'N':
        return None
    if tag == b'S':
        return read_text()
    if tag == b'B':
        return read(1) != b'\0'
    if tag == b'I':
        return struct.unpack('>q', read(8))[0]
    if tag == b'D':
        return struct.unpack('>d', read(8))[0]
    if tag == b'O':
        return handles[read_int()]
    size = read_int()
    if tag == b'L':
        return [read_value() for _ in range(size)]
    if tag == b'M':
        return dict((read_value(), read_value()) for _ in range(size))
    raise ValueError('unknown value tag %r' % tag)


def text(value):
    data = value.encode('utf-8')
    return struct.pack('>i', len(data)) + data


def write_value(value):
    if value is None:
        return b'N'
    if isinstance(value, bool) or type(value).__name__ == 'bool_':  # also numpy's bool
        return b'B' + (b'\1' if value else b'\0')
    if isinstance(value, numbers.Integral):
        return b'I' + struct.pack('>q', int(value))
    if isinstance(value, numbers.Real):
        return b'D' + struct.pack('>d', float(value))
    if isinstance(value, str):
        return b'S' + text(value)
    if isinstance(value, (list, tuple)):
        tag = b'L' if isinstance(value, list) else b'T'
        return tag + struct.pack('>i', len(value)) + b''.join(write_value(item) for item in value)
    if isinstance(value, dict):
        items = b''.join(write_value(key) + write_value(item) for key, item in value.items())
        return b'M' + struct.pack('>i', len(value)) + items
    handles.append(value)
    return b'O' + struct.pack('>i', len(handles) - 1)


def answer(tag, payload):
    answers.write(tag + payload)
    answers.flush()


class Printed(io.TextIOBase):
    encoding = 'utf-8'

    def write(self, string):
        answer(b'P', text(string))
        return len(string)


def find(name):
    # a global, else an attribute of a global: 'DittoJavaAPI.training'
    if name in scope:
        return scope[name]
    first, _, rest = name.partition('.')
    if first not in scope:
        raise NameError('name %r is not defined' % name)
    target = scope[first]
    for attribute in rest.split('.') if rest else []:
        target = getattr(target, attribute)
    return target


sys.stdout = Printed()

while True:
    operation = requests.read(1)
    if operation in (b'', b'C'):
        break
    try:
        subject = read_text()
        arguments = read_value() if operation == b'V' else None
        result = None
        if operation == b'E':
            exec(compile(subject, '<string>', 'exec'), scope)
        elif operation == b'R':
            with open(subject, encoding='utf-8') as script:
                exec(compile(script.read(), subject, 'exec'), scope)
        else:
            result = find(subject)(*arguments)
        payload = write_value(result)
    except BaseException as error:  # a script may also end with sys.exit()
        answer(b'X', text('%s: %s' % (type(error), error)))
    else:
        answer(b'K', payload)
