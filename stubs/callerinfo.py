"""Stand-in for the caller-info server that the app calls at https://callerinfo.example/android/*.php.

Python 3 standard library only. `python3 stubs/callerinfo.py PORT` loads callerinfo.sql into an
in-memory database and serves POST form requests on 127.0.0.1:PORT until it is stopped, answering
{"All": [...]} with string values, as the app reads them."""
import json
import os
import sqlite3
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs

REVIEWS = "SELECT num, op, txt FROM reviews WHERE num = ? ORDER BY id DESC LIMIT 2"
QUERIES = {
    "getCommentForNotification": ("number", REVIEWS),
    "getCommentForToast": ("number", REVIEWS),
    "interceptCall": ("number", "SELECT coalesce(opinia, '') AS opinia FROM numbers WHERE num = ?"),
    "getCity": ("code", "SELECT miasto, kraj FROM codes WHERE substr(?1, 1, length(k1 || k2 || k3)) = k1 || k2 || k3"
                        " ORDER BY length(k1 || k2 || k3) DESC LIMIT 1"),
    "addComment": ("number", REVIEWS),
}

database = sqlite3.connect(":memory:")
with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "callerinfo.sql")) as script:
    database.executescript(script.read())


class Handler(BaseHTTPRequestHandler):

    def do_POST(self):
        name = self.path.removeprefix("/android/").removesuffix(".php")
        if name not in QUERIES:
            self.send_error(404)
            return
        form = parse_qs(self.rfile.read(int(self.headers.get("Content-Length", 0))).decode())
        field, query = QUERIES[name]
        value = form.get(field, [""])[0]
        if name == "getCity":
            value = value.removeprefix("+")
        if name == "addComment":
            with database:
                database.execute("INSERT OR IGNORE INTO numbers (num) VALUES (?)", (value,))
                database.execute("INSERT INTO reviews (num, op, txt) VALUES (?, ?, ?)",
                                 (value, form.get("op", [""])[0], form.get("txt", [""])[0]))
        cursor = database.execute(query, (value,))
        columns = [column[0] for column in cursor.description]
        rows = [{column: str(cell) for column, cell in zip(columns, row)} for row in cursor]
        body = json.dumps({"All": rows}).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
