#!/usr/bin/env bash
# Starts the stand-in for the MinIO server: s3rver from npm on 127.0.0.1:4568, keys S3RVER/S3RVER,
# bucket "files", in a fresh temporary data folder. Runs the command given from the project's root,
# then stops the server, removes the data and ends with that command's exit code.
# Usage: stubs/s3rver.sh COMMAND [ARGS...]
set -u
cd "$(dirname "$0")/.."
if [ ! -x stubs/node_modules/.bin/s3rver ]; then
    (cd stubs && npm ci --no-audit --no-fund) || exit 1
fi
data=$(mktemp -d)
stubs/node_modules/.bin/s3rver -a 127.0.0.1 -p 4568 -d "$data/s3" --configure-bucket files >"$data/s3rver.log" 2>&1 &
pid=$!
trap 'kill $pid 2>/dev/null; wait $pid 2>/dev/null; rm -rf "$data"' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/4568) 2>/dev/null; do
    if ! kill -0 $pid 2>/dev/null; then
        cat "$data/s3rver.log" >&2
        exit 1
    fi
    sleep 0.2
done
"$@"
