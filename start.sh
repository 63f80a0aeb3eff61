#!/usr/bin/env bash
# The app's start (README): the stand-in server of stubs/ as its own process on 127.0.0.1, then
# the app under Robolectric (AppLauncher) with the settings pointing at it. SIM and PORT may be set.
set -eu
port=${PORT:-9797}
url=http://127.0.0.1:$port
java stubs/StandInServer.java "$port" stubs/sims.txt &
trap 'kill $!' EXIT
for i in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.2; done
mvn -q test -Dtest=AppLauncher -Dsim="${SIM:-89232761000000000107}" -Dinsurer.subscribe.url=$url \
    -Dinsurer.insured.url=$url -Dportal.url=$url -Dpayportal.url=$url
echo "Screenshot: target/start.png"
