#!/usr/bin/env bash
# Stand-in for the update server, which cannot be had here: serves a folder over HTTP on this
# machine with Python's http.server, so the version file is at
# http://127.0.0.1:<port>/data/recorder-version.json. The app reads that address from the
# setting "urlVersion" (preferences "parametres_app"); its default is the real server's.
# Usage: serveur.sh [port] [folder]   (defaults: 8765 and the www/ folder beside this script)
exec python3 -m http.server "${1:-8765}" --bind 127.0.0.1 --directory "${2:-$(dirname "$0")/www}"
