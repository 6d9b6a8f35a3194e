/*
 * Routes label-file lines into a docker run parse, and passes this handler's own option to the
 * parser's label handler.
 */
package com.intellij.docker.agent.cli.model;

import com.github.dockerjava.api.command.CreateContainerCmd;
import org.apache.commons.cli.Option;

// The lines of label files go through the parser's --label handling.
final class DockerRunCliParserLabelFileClosure extends DockerRunCliParserBase<CreateContainerCmd>.LabelFileListHandler {
  private final DockerRunCliParser myParser;

  DockerRunCliParserLabelFileClosure(DockerRunCliParser parser, Option option) {
    // LabelFileListHandler is an inner class of the parser base, so the enclosing parser must be
    // named explicitly as the outer instance.
    parser.super(option);
    myParser = parser;
  }

  @Override
  protected void handleLines(String[] lines) {
    myParser.label(getOption()).handle(getCmd(), lines);
  }
}
