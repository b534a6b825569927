# Sourced by the server scripts. stop_server DIR: ends the process whose id DIR/pid holds and waits
# up to 30 s for it to be gone, so that its ports are free for the next start.
stop_server() {
  pid=$(cat "$1/pid" 2>/dev/null) || return 0
  kill "$pid" 2>/dev/null || true
  for i in $(seq 1 60); do case "$(ps -o stat= -p "$pid" 2>/dev/null)" in ""|Z*) break ;; esac; sleep 0.5; done
  rm -f "$1/pid"
}
