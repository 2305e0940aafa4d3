#!/usr/bin/env python3
"""Stands in for the licence server (the maker's) that LicenseManagerService asks for a licence
token when a licence is activated or renewed (POST of a TokenRequestProto as JSON to
R.string.license_server_url). It refuses every request: 403 with an OAuth-style error body, so the
console's licence stays unactivated (TRIAL). It issues no tokens and holds no keys.

Run: python3 stubs/licence-server/licence_server.py [port]   (default 8095, on 127.0.0.1; the
console's R.string.license_server_url is http://127.0.0.1:8095/license/token). Each request is
logged to standard error. Stop it with Ctrl-C or by killing its process.
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class RefusingHandler(BaseHTTPRequestHandler):
    def refuse(self):
        length = int(self.headers.get('Content-Length') or 0)
        if length:
            self.rfile.read(length)
        body = json.dumps({'error': 'access_denied',
                           'error_description': 'no licence is issued here'}).encode()
        self.send_response(403)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    do_GET = do_POST = do_PUT = do_DELETE = refuse


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8095
    server = ThreadingHTTPServer(('127.0.0.1', port), RefusingHandler)
    print(f'licence server stand-in: http://127.0.0.1:{server.server_address[1]}/ refuses every request', flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == '__main__':
    main()
