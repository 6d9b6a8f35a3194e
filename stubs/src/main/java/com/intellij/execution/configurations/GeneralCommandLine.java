// Stand-in for the IDE platform's GeneralCommandLine: an executable, its parameters, working folder, environment and
// input, started with ProcessBuilder.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessNotCreatedException;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeneralCommandLine {
  public enum ParentEnvironmentType { NONE, SYSTEM, CONSOLE }

  private String exePath;
  private File workDirectory;
  private final Map<String, String> environment = new LinkedHashMap<>();
  private ParentEnvironmentType parentEnvironmentType = ParentEnvironmentType.CONSOLE;
  private Charset charset = StandardCharsets.UTF_8;
  private final ParametersList parametersList = new ParametersList();
  private File inputFile;
  private boolean redirectErrorStream;

  public GeneralCommandLine() {}
  public GeneralCommandLine(String... command) { this(Arrays.asList(command)); }
  public GeneralCommandLine(List<String> command) {
    if (!command.isEmpty()) {
      exePath = command.get(0);
      parametersList.addAll(command.subList(1, command.size()));
    }
  }

  public String getExePath() { return exePath; }
  public void setExePath(String exePath) { this.exePath = exePath; }
  public GeneralCommandLine withExePath(String exePath) { this.exePath = exePath; return this; }

  public File getWorkDirectory() { return workDirectory; }
  public void setWorkDirectory(String path) { workDirectory = path == null ? null : new File(path); }
  public GeneralCommandLine withWorkDirectory(String path) { setWorkDirectory(path); return this; }
  public GeneralCommandLine withWorkDirectory(File dir) { workDirectory = dir; return this; }
  public java.nio.file.Path getWorkingDirectory() { return workDirectory == null ? null : workDirectory.toPath(); }
  public GeneralCommandLine withWorkingDirectory(java.nio.file.Path dir) { workDirectory = dir == null ? null : dir.toFile(); return this; }

  public Map<String, String> getEnvironment() { return environment; }
  public GeneralCommandLine withEnvironment(Map<String, String> env) { if (env != null) environment.putAll(env); return this; }
  public GeneralCommandLine withEnvironment(String key, String value) { environment.put(key, value); return this; }
  public ParentEnvironmentType getParentEnvironmentType() { return parentEnvironmentType; }
  public GeneralCommandLine withParentEnvironmentType(ParentEnvironmentType type) { parentEnvironmentType = type; return this; }

  public Charset getCharset() { return charset; }
  public void setCharset(Charset charset) { this.charset = charset; }
  public GeneralCommandLine withCharset(Charset charset) { this.charset = charset; return this; }

  public ParametersList getParametersList() { return parametersList; }
  public void addParameter(String parameter) { parametersList.add(parameter); }
  public void addParameters(String... parameters) { parametersList.addAll(Arrays.asList(parameters)); }
  public void addParameters(List<String> parameters) { parametersList.addAll(parameters); }
  public GeneralCommandLine withParameters(String... parameters) { addParameters(parameters); return this; }
  public GeneralCommandLine withParameters(List<String> parameters) { addParameters(parameters); return this; }

  public File getInputFile() { return inputFile; }
  public GeneralCommandLine withInput(File file) { inputFile = file; return this; }
  public GeneralCommandLine withRedirectErrorStream(boolean redirect) { redirectErrorStream = redirect; return this; }

  /** The executable (or the given one instead) followed by the parameters. */
  public List<String> getCommandLineList(String exeOverride) {
    List<String> result = new ArrayList<>();
    result.add(exeOverride != null ? exeOverride : exePath);
    result.addAll(parametersList.getList());
    return result;
  }

  public String getCommandLineString() {
    List<String> quoted = new ArrayList<>();
    for (String part : getCommandLineList(null)) quoted.add(part != null && part.contains(" ") ? "\"" + part + "\"" : String.valueOf(part));
    return String.join(" ", quoted);
  }

  /**
   * This stub gives the same text as getCommandLineString. The platform builds this string with
   * the quoting and escaping rules of the operating system.
   */
  public String getPreparedCommandLine() { return getCommandLineString(); }

  public ProcessBuilder toProcessBuilder() {
    ProcessBuilder builder = new ProcessBuilder(getCommandLineList(null));
    // In this stub, SYSTEM and CONSOLE both keep the JVM's own environment, and only NONE clears
    // it. The platform fills CONSOLE from the environment a login shell would have, so the two can
    // differ.
    if (parentEnvironmentType == ParentEnvironmentType.NONE) builder.environment().clear();
    builder.environment().putAll(environment);
    if (workDirectory != null) builder.directory(workDirectory);
    if (inputFile != null) builder.redirectInput(inputFile);
    builder.redirectErrorStream(redirectErrorStream);
    return builder;
  }

  /**
   * This stub does not check the working folder first. A missing folder fails inside start and is
   * reported as a process not created. The platform validates the folder before starting and
   * throws its own ExecutionException.
   */
  public Process createProcess() throws ExecutionException {
    if (exePath == null) throw new ProcessNotCreatedException("No executable is set", this);
    try {
      return toProcessBuilder().start();
    }
    catch (IOException e) {
      throw new ProcessNotCreatedException("Cannot run program \"" + exePath + "\": " + e.getMessage(), e, this);
    }
  }

  @Override public String toString() { return getCommandLineString(); }
}
