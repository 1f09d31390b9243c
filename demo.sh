#!/usr/bin/env bash
# Starts the back-end stand-in and the demo MainActivity under Robolectric, then reads commands
# on stdin (see README).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q process-test-classes dependency:build-classpath -Dmdep.includeScope=test \
    -Dmdep.outputFile=target/test.classpath >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/classes:target/test-classes:target/aar/monitor/classes.jar:$(cat target/test.classpath)" \
    com.callevik.demo.DemoConsole
