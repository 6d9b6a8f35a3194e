/*
 * Feeds env-file lines into a docker run parse, and passes this handler's own option to the
 * parser's env handler.
 */
package com.intellij.docker.agent.cli.model;

import com.github.dockerjava.api.command.CreateContainerCmd;
import org.apache.commons.cli.Option;

// The lines of env files go through the parser's --env handling.
final class DockerRunCliParserEnvFileClosure extends DockerRunCliParserBase<CreateContainerCmd>.EnvFileListHandler {
  private final DockerRunCliParser myParser;

  DockerRunCliParserEnvFileClosure(DockerRunCliParser parser, Option option) {
    // EnvFileListHandler is an inner class of the parser base, so the outer parser instance must
    // be given explicitly.
    parser.super(option);
    myParser = parser;
  }

  @Override
  protected void handleLines(String[] lines) {
    myParser.env(getOption()).handle(getCmd(), lines);
  }
}
