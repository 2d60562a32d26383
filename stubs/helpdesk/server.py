#!/usr/bin/env python3
"""Stand-in for the help-desk server, which cannot be had, written from the calls that
com.alvolor.helpchatter.ServerApiHelper makes. It serves the FAQ list, each FAQ's page and the
conversation from the data files beside it (faqs.json, messages.json, media/), and it records what
the app sends: helpful votes per FAQ, tagged events and the survey's star rating. It prints each
record, and the records show in what it serves later.

    python3 stubs/helpdesk/server.py PORT     (PORT 0: a free port; the first line names it)

GET /faqs, GET /faqs/ID (page), GET /messages, GET /events, GET /media/FILE,
POST /faqs/ID/vote {"helpful": bool}, POST /events {"name", "data"},
POST /messages/ID/rating {"timestamp", "starRating"}.
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))


def load(name):
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        return json.load(f)


FAQS = {faq["id"]: faq for faq in load("faqs.json")}
MESSAGES = load("messages.json")
votes = {faq_id: {"helpful": 0, "notHelpful": 0} for faq_id in FAQS}
events = []
ratings = {}


class Handler(BaseHTTPRequestHandler):

    def do_GET(self):
        parts = self.path.strip("/").split("/")
        base = "http://" + self.headers["Host"]
        if parts == ["faqs"]:
            self.reply([dict(id=i, title=faq["title"], url=f"{base}/faqs/{i}", **votes[i])
                        for i, faq in FAQS.items()])
        elif len(parts) == 2 and parts[0] == "faqs" and parts[1].isdigit() and int(parts[1]) in FAQS:
            faq = FAQS[int(parts[1])]
            page = f"<html><head><title>{faq['title']}</title></head><body><h1>{faq['title']}</h1>{faq['body']}</body></html>"
            self.reply(page.encode(), "text/html; charset=utf-8")
        elif parts == ["messages"]:
            served = []
            for message in MESSAGES:
                message = dict(message, starRating=ratings.get(message["id"], message.get("starRating", 0)))
                if message.get("url", "").startswith("/"):
                    message["url"] = base + message["url"]
                served.append(message)
            self.reply(served)
        elif parts == ["events"]:
            self.reply(events)
        elif len(parts) == 2 and parts[0] == "media" and os.path.isfile(os.path.join(HERE, "media", parts[1])):
            with open(os.path.join(HERE, "media", parts[1]), "rb") as f:
                self.reply(f.read(), "image/png" if parts[1].endswith(".png") else "video/mp4")
        else:
            self.send_error(404)

    def do_POST(self):
        parts = self.path.strip("/").split("/")
        try:
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError:
            return self.send_error(400, "body is not JSON")
        if len(parts) == 3 and parts[0] == "faqs" and parts[2] == "vote" and parts[1].isdigit() and int(parts[1]) in FAQS:
            record = votes[int(parts[1])]
            helpful = bool(body.get("helpful"))
            record["helpful" if helpful else "notHelpful"] += 1
            print(f"helpdesk: recorded vote on FAQ {parts[1]}: {'helpful' if helpful else 'not helpful'} "
                  f"(now {record['helpful']} helpful, {record['notHelpful']} not helpful)", flush=True)
        elif parts == ["events"] and "name" in body:
            record = {"name": body["name"], "data": body.get("data", {})}
            events.append(record)
            print(f"helpdesk: recorded event {record['name']} {json.dumps(record['data'])}", flush=True)
        elif (len(parts) == 3 and parts[0] == "messages" and parts[2] == "rating"
              and any(str(m["id"]) == parts[1] for m in MESSAGES)):
            record = {"id": int(parts[1]), "starRating": int(body.get("starRating", 0))}
            ratings[record["id"]] = record["starRating"]
            print(f"helpdesk: recorded survey rating of conversation message {parts[1]}: "
                  f"{record['starRating']}", flush=True)
        else:
            return self.send_error(404)
        self.reply(record)

    def reply(self, data, content_type="application/json"):
        if content_type == "application/json":
            data = json.dumps(data).encode()
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    server = HTTPServer(("localhost", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler)
    print(f"helpdesk: serving on port {server.server_port}", flush=True)
    server.serve_forever()
