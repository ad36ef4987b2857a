#!/bin/sh
# Builds the MIDlet jar, starts the server stand-ins from stubs/ and opens the game in MicroEmulator (240x320).
# Without a display it runs under Xvfb (DISPLAY=:99).
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:copy-dependencies -DincludeScope=test -DexcludeArtifactIds=midpapi20,cldcapi11 -DoutputDirectory=target/emu
# both of the game's URLs use port 8080: the match stand-in passes /ratings on to the ratings stand-in on 8079
java stubs/RatingsServer.java 8079 > target/ratings.log 2>&1 &
RATINGS=$!
java stubs/MatchServer.java 8080 8079 > target/match.log 2>&1 &
trap "kill $RATINGS $! 2>/dev/null" EXIT
if [ -z "$DISPLAY" ]; then
    Xvfb :99 -screen 0 800x600x24 > /dev/null 2>&1 &
    export DISPLAY=:99
    sleep 1
fi
java -Djdk.net.hosts.file=stubs/hosts -cp "target/emu/*" org.microemu.app.Main \
    --device org/microemu/device/large/device.xml target/catgame-1.0.0.jar
