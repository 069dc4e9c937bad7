#!/usr/bin/env bash
# Starts the IM server stand-in: Prosody with prosody.cfg.lua.in, in a new run folder under the
# temporary directory, on 127.0.0.1:PORT (a free port when none is given), with the IM users
# (im_address, im_password) of the sign-in stand-in's accounts registered. Never the system-wide
# server. Prints "prosody PORT RUN" once it listens; stop it with SIGTERM (or Ctrl-C).
# Usage: stubs/prosody/start.sh [PORT] [ACCOUNTS_FOLDER]
set -e
HERE="$(cd "$(dirname "$0")" && pwd)"
PORT="${1:-0}"
ACCOUNTS="${2:-$HERE/../server/data/accounts}"
RUN="$(mktemp -d "${TMPDIR:-/tmp}/prosody.XXXXXX")"
listening() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
if [ "$PORT" = 0 ]; then
  PORT=$((20000 + RANDOM % 20000))
  while listening "$PORT"; do PORT=$((20000 + RANDOM % 20000)); done
fi
mkdir -p "$RUN/data" "$RUN/certs"
sed -e "s|@RUN@|$RUN|g" -e "s|@PORT@|$PORT|g" "$HERE/prosody.cfg.lua.in" > "$RUN/prosody.cfg.lua"
for f in "$ACCOUNTS"/*.properties; do
  [ -f "$f" ] || continue
  address="$(sed -n 's/^im_address=//p' "$f")"
  password="$(sed -n 's/^im_password=//p' "$f")"
  if [ -n "$address" ] && [ -n "$password" ]; then
    prosodyctl --config "$RUN/prosody.cfg.lua" register "${address%@*}" "${address#*@}" "$password"
  fi
done
prosody --config "$RUN/prosody.cfg.lua" -F &
PID=$!
trap 'kill -TERM $PID 2>/dev/null; wait $PID; rm -rf "$RUN"; exit 0' TERM INT
for _ in $(seq 100); do
  listening "$PORT" && break
  sleep 0.1
done
echo "prosody $PORT $RUN"
wait $PID
