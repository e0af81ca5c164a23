#!/usr/bin/env bash
# Starts or stops the back end's stand-in (stubs/server/Server.java) on 127.0.0.1 over HTTPS.
# Usage: scripts/standin.sh start PORT | scripts/standin.sh stop
# The key is made in target/tls when missing; pid in target/standin.pid, log in target/standin.log.
set -euo pipefail
cd "$(dirname "$0")/.."
pidfile=target/standin.pid
logfile=target/standin.log
java=${JAVA_HOME:+$JAVA_HOME/bin/}java

case "${1:-}" in
  start)
    port=${2:?usage: standin.sh start PORT}
    if [ -f "$pidfile" ] && kill -0 "$(cat "$pidfile")" 2>/dev/null; then
      echo "stand-in already running (pid $(cat "$pidfile"))" >&2
      exit 1
    fi
    mkdir -p target
    bash scripts/make-test-tls.sh target/tls
    nohup "$java" stubs/server/Server.java --port "$port" --keystore target/tls/server.p12 \
      --password changeit --data stubs/server >"$logfile" 2>&1 &
    echo $! >"$pidfile"
    for _ in $(seq 1 120); do
      if grep -q "stand-in listening" "$logfile" 2>/dev/null; then
        grep "stand-in listening" "$logfile"
        exit 0
      fi
      if ! kill -0 "$(cat "$pidfile")" 2>/dev/null; then
        cat "$logfile" >&2
        rm -f "$pidfile"
        echo "stand-in failed to start" >&2
        exit 1
      fi
      sleep 0.5
    done
    echo "stand-in did not answer in time (see $logfile)" >&2
    exit 1
    ;;
  stop)
    if [ -f "$pidfile" ]; then
      pid=$(cat "$pidfile")
      if kill "$pid" 2>/dev/null; then
        while kill -0 "$pid" 2>/dev/null; do sleep 0.2; done
      fi
      rm -f "$pidfile"
      echo "stand-in stopped"
    else
      echo "stand-in not running"
    fi
    ;;
  *)
    echo "usage: standin.sh start PORT | standin.sh stop" >&2
    exit 2
    ;;
esac
