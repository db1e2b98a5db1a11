#!/usr/bin/env bash
# Starts radicale in the background on 127.0.0.1:5232 (config beside this script, storage in a temp
# folder) and creates the calendar home of appconf.xml's calendarEndPoint with one calendar in it.
# Does nothing if something already listens there.
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
base=http://127.0.0.1:5232
home="$base/dav/cal/"

up() { curl -s -o /dev/null -X OPTIONS "$base/"; }

if ! up; then
    storage="$(mktemp -d /tmp/radicale.XXXXXX)"
    nohup radicale --config "$here/config" --storage-filesystem-folder "$storage" --rights-file "$here/rights" \
        >"$storage.log" 2>&1 &
    for _ in $(seq 50); do up && break; sleep 0.2; done
    up || { echo "radicale did not start, see $storage.log" >&2; exit 1; }
fi

# 201 when created, 405/409 when it exists already.
curl -s -o /dev/null -X MKCOL "$base/dav/"
curl -s -o /dev/null -X MKCOL "$home"
curl -s -o /dev/null -X MKCALENDAR "${home}default/" -H 'Content-Type: application/xml' --data \
'<?xml version="1.0" encoding="utf-8"?>
<C:mkcalendar xmlns:D="DAV:" xmlns:C="urn:ietf:params:xml:ns:caldav">
 <D:set><D:prop><D:displayname>Calendar</D:displayname></D:prop></D:set>
</C:mkcalendar>'
exit 0
