#!/bin/sh
# Starts the console server from the repository root with the configuration in ./conf and the data in ./data.
# Start parameters are passed as Java options, e.g. ./server.sh -Darflow.confdir=/etc/server -Darflow.datadir=/var/server
set -e
cd "$(dirname "$0")"
mvn -B -q -pl stubs -am compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -cp "stubs/target/classes:$(cat stubs/target/classpath.txt)" "$@" de.bellero.adept2.applications.ConsoleServer
