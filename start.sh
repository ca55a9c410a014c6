#!/usr/bin/env bash
# The start: runs the stub price-board server (stubs/server.py) on 127.0.0.1:8080 and launches
# MainActivity under Robolectric against it; what the TV shows is saved as target/board.png.
# Optional: -Dbgv.run_seconds=N (how long the board runs, default 5).
set -euo pipefail
cd "$(dirname "$0")"
python3 stubs/server.py 8080 &
trap 'kill $!' EXIT
sleep 1
mvn -B test -Dtest=StartBoard -Dbgv.api.base_url=http://127.0.0.1:8080/ "$@"
