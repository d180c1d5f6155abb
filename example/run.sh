#!/usr/bin/env bash
# Starts the example: the JWT service stand-in on localhost:8090 and Tomcat 7 on localhost:8080,
# with example/webapp deployed as /example. Ctrl-C stops both.
set -euo pipefail
cd "$(dirname "$0")/.."
TOMCAT_VERSION=7.0.109
CATALINA_HOME="$PWD/target/apache-tomcat-$TOMCAT_VERSION"

mvn -B -q package -DskipTests
mvn -B -q dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory=target/lib
# The marker of an earlier unpack would make the plugin skip this one
rm -rf "$CATALINA_HOME" target/dependency-maven-plugin-markers
mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.6.1:unpack \
	-Dartifact=org.apache.tomcat:tomcat:$TOMCAT_VERSION:tar.gz -DoutputDirectory=target
# The server loads the valve, so the jar and its dependencies go into Tomcat's lib/
cp target/security-*.jar target/lib/*.jar "$CATALINA_HOME/lib/"
cp example/tomcat-users.xml "$CATALINA_HOME/conf/"
cp -r example/webapp "$CATALINA_HOME/webapps/example"

java stubs/JwtServiceStub.java 8090 stubs/users.properties &
STUB_PID=$!
trap 'kill $STUB_PID 2>/dev/null || true' EXIT

export CATALINA_OPTS="-Dapplications.properties.dir=$PWD/example/properties"
"$CATALINA_HOME/bin/catalina.sh" run
