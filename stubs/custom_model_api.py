#!/usr/bin/env python3
"""Stand-in for the custom-model HTTP API (a Django service in production) that
com.selnenor.dittocustommodel.core.CustomModel calls at CUSTOM_MODEL_API_URL. Python 3 standard library only.

POST .../dependencies/  {"FILE_PATH": folder}
    checks the requirements.txt files under the folder against the installed distributions, installs the
    missing ones with pip where this Python has pip, and answers {"status": "OK"} once all are met.
POST .../evaluate/      {"FILE_PATH": folder, "MODULE_NAME": name, "METHOD_NAME": method, "DATA": {...}}
    imports <name>.py found under the folder (again when the file changes) and answers
    {"status": "OK", "data": <what method(DATA) returns>}; a "matchingRule" entry of a returned dict is
    answered at the top level, where CustomModel reads it.
Errors are answered with a non-200 status and {"status": "ERROR", "errors": ...}.

Start it from the repository root, where the relative FILE_PATHs (CUSTOM_FILE_PATH) lie:
    python3 stubs/custom_model_api.py [--port PORT]
The port is by default that of CUSTOM_MODEL_API_URL in configuration/application.properties (else 8001).
"""
import argparse
import importlib.metadata
import importlib.util
import json
import os
import re
import subprocess
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import urlsplit


class ApiError(Exception):
    def __init__(self, code, errors):
        super().__init__(errors)
        self.code = code
        self.errors = errors


def field(request, key):
    if key not in request:
        raise ApiError(400, 'missing %s' % key)
    return request[key]


def files_named(folder, name):
    if not os.path.isdir(folder):
        raise ApiError(404, 'no folder %s' % folder)
    for root, dirs, files in sorted(os.walk(folder)):
        if name in files:
            yield os.path.join(root, name)


# Requirements: "name[extras] specifiers ; marker" lines; options (-r, -e, --index-url ...) are not read
def version_key(version):
    return tuple(int(number) for number in re.findall(r'\d+', version.split('+')[0]))


def satisfies(installed, specifiers):
    have = version_key(installed)
    for clause in filter(None, (part.strip() for part in specifiers.split(','))):
        operator, wanted = re.match(r'(===|==|!=|~=|>=|<=|>|<)\s*(\S+)', clause).groups()
        if wanted.endswith('.*'):
            prefix = version_key(wanted[:-2])
            met = (have[:len(prefix)] == prefix) == (operator == '==')
        else:
            want = version_key(wanted)
            size = max(len(have), len(want))
            h, w = have + (0,) * (size - len(have)), want + (0,) * (size - len(want))
            met = {'===': installed == wanted, '==': h == w, '!=': h != w, '>=': h >= w, '<=': h <= w,
                   '>': h > w, '<': h < w, '~=': h >= w and have[:len(want) - 1] == want[:-1]}[operator]
        if not met:
            return False
    return True


def unmet_requirements(folder):
    unmet = []
    for path in files_named(folder, 'requirements.txt'):
        with open(path, encoding='utf-8') as requirements:
            for line in requirements:
                line = line.split('#', 1)[0].strip()
                if not line or line.startswith('-'):
                    continue
                name, specifiers = re.match(r'([A-Za-z0-9][A-Za-z0-9._-]*)\s*(?:\[[^\]]*\])?\s*([^;]*)', line).groups()
                try:
                    if satisfies(importlib.metadata.version(name), specifiers):
                        continue
                except importlib.metadata.PackageNotFoundError:
                    pass
                unmet.append(line.split(';', 1)[0].strip())
    return unmet


def dependencies(request):
    folder = field(request, 'FILE_PATH')
    unmet = unmet_requirements(folder)
    if unmet and importlib.util.find_spec('pip') is not None:
        subprocess.run([sys.executable, '-m', 'pip', 'install'] + unmet, stdout=sys.stderr, stderr=sys.stderr)
        importlib.invalidate_caches()
        unmet = unmet_requirements(folder)
    if unmet:
        raise ApiError(500, 'requirements not met in %s (%s): %s' % (sys.executable, folder, ', '.join(unmet)))
    return {'status': 'OK', 'message': 'requirements met'}


modules = {}


def load_module(folder, name):
    path = next(files_named(folder, name + '.py'), None)
    if path is None:
        raise ApiError(404, 'no module %s.py under %s' % (name, folder))
    path = os.path.abspath(path)
    stamp = os.stat(path).st_mtime_ns
    if path not in modules or modules[path][0] != stamp:
        if os.path.dirname(path) not in sys.path:
            sys.path.insert(0, os.path.dirname(path))
        spec = importlib.util.spec_from_file_location(name, path)
        module = importlib.util.module_from_spec(spec)
        spec.loader.exec_module(module)
        modules[path] = (stamp, module)
    return modules[path][1]


def evaluate(request):
    module = load_module(field(request, 'FILE_PATH'), field(request, 'MODULE_NAME'))
    method = getattr(module, field(request, 'METHOD_NAME'), None)
    if not callable(method):
        raise ApiError(404, 'no method %s in %s' % (request['METHOD_NAME'], module.__file__))
    data = method(field(request, 'DATA'))
    answer = {'status': 'OK'}
    if isinstance(data, dict) and 'matchingRule' in data:
        data = dict(data)
        answer['matchingRule'] = data.pop('matchingRule')
    answer['data'] = data
    return answer


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        try:
            body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
            try:
                request = json.loads(body.decode('utf-8'))
            except ValueError as error:
                raise ApiError(400, 'the body is no JSON: %s' % error)
            path = self.path.split('?', 1)[0]
            if path.endswith('/dependencies/'):
                work = dependencies
            elif path.endswith('/evaluate/'):
                work = evaluate
            else:
                raise ApiError(404, 'no endpoint %s' % path)
            code, answer = 200, work(request)
        except ApiError as error:
            code, answer = error.code, {'status': 'ERROR', 'errors': error.errors}
        except Exception as error:  # the uploaded module failed
            code, answer = 500, {'status': 'ERROR', 'errors': '%s: %s' % (type(error).__name__, error)}
        reply = json.dumps(answer, default=lambda value: value.item() if hasattr(value, 'item') else str(value))
        self.send_response(code)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(reply.encode('utf-8'))))
        self.end_headers()
        self.wfile.write(reply.encode('utf-8'))


def configured_port():
    try:
        with open(os.path.join('configuration', 'application.properties'), encoding='utf-8') as settings:
            for line in settings:
                key, _, value = line.partition(':')
                if key.strip() == 'CUSTOM_MODEL_API_URL':
                    return urlsplit(value.strip()).port or 80
    except OSError:
        pass
    return 8001


if __name__ == '__main__':
    parser = argparse.ArgumentParser(description='Stand-in for the custom-model API')
    parser.add_argument('--port', type=int, default=None)
    port = parser.parse_args().port or configured_port()
    server = HTTPServer(('127.0.0.1', port), Handler)
    print('custom-model API stand-in on http://127.0.0.1:%d, files from %s' % (port, os.getcwd()), flush=True)
    server.serve_forever()
