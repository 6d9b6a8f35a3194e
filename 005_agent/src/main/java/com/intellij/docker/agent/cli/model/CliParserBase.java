/*
 * Turns a docker-style option line into calls on a command object. A subclass supplies one handler
 * per option. doParse registers their options with commons-cli, rewrites the raw tokens the way
 * docker reads them, parses them, and then calls, in list order, every handler whose option is
 * present. The handler classes cover strings, labels, booleans, numbers, byte sizes, durations and
 * port specs. Each converts its text and passes the result to a setter, and a bad value is
 * reported as IllegalOptionException. A handler holds the command only while it is handling it.
 */
package com.intellij.docker.agent.cli.model;

import com.intellij.docker.agent.settings.DockerPortSpec;
import kotlin.Pair;
import kotlin.jvm.functions.Function1;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses a line of docker CLI options into a command object of type CMD: every option has a handler that writes
 * the option's values into the command.
 */
public abstract class CliParserBase<CMD> {
  /**
   * Called anew on every doParse, so handlers never carry state from one parse to the next; their
   * options are the only ones the parser recognises.
   */
  protected abstract List<OptionHandler<CMD>> createAllHandlers();

  /** The commons-cli 1.3 option builder, for a long-only option. */
  public static Option.Builder builder13() {
    return Option.builder();
  }

  public static Option.Builder builder13(String shortName) {
    return Option.builder(shortName);
  }

  /**
   * Parses the options line and hands each option present to its handler. Strict mode rejects unknown options and
   * leftover arguments; otherwise unknown options and arguments are skipped.
   */
  protected void doParse(CMD cmd, String[] optionsLine, boolean strict) throws ParseException {
    List<OptionHandler<CMD>> handlers = createAllHandlers();
    Options options = new Options();
    for (OptionHandler<CMD> handler : handlers) {
      options.addOption(handler.getOption());
    }
    // Options of boolean handlers are collected so that normalizeTokens can treat them as flags
    // that never take the next token.
    List<Option> flags = new ArrayList<>();
    for (OptionHandler<CMD> handler : handlers) {
      if (handler instanceof BooleanOptionHandler) flags.add(handler.getOption());
    }
    // A null line parses like an empty one, so no handler runs.
    List<String> tokens = normalizeTokens(options, flags, optionsLine == null ? new String[0] : optionsLine, strict);
    // With stopAtNonOption false, an unknown option that survives normalizing (strict mode only)
    // makes the parser throw; plain words land in the argument list.
    CommandLine line = DefaultParser.builder().build().parse(options, tokens.toArray(new String[0]), false);
    // For example, a flag followed by a stray word fails here in strict mode, while lenient mode
    // ignores the word.
    if (strict && !line.getArgList().isEmpty()) {
      throw new ParseException("Unrecognized argument: " + line.getArgList().get(0));
    }
    // An option given several times reaches its handler once, with all of its values.
    for (OptionHandler<CMD> handler : handlers) {
      if (line.hasOption(handler.getOption())) {
        handler.handle(cmd, line);
      }
    }
  }

  // As docker reads them: grouped flags such as "-it" are split, a bare flag never takes the next token as its value
  // ("--rm x" leaves "x" an argument), and in lenient mode tokens naming unknown options are dropped.
  private static List<String> normalizeTokens(Options options, List<Option> flags, String[] optionsLine, boolean strict) {
    List<String> result = new ArrayList<>();
    // True after an option whose value is the next token; that token is then copied unchanged,
    // even if it starts with '-'.
    boolean valueNext = false;
    for (String token : optionsLine) {
      if (valueNext) {
        result.add(token);
        valueNext = false;
        continue;
      }
      List<String> split = new ArrayList<>();
      // A single-dash token longer than two characters is split only when every character is a
      // known flag: "-it" becomes "-i", "-t", while "-p8080" stays whole as an option with an
      // attached value.
      if (token.startsWith("-") && !token.startsWith("--") && token.length() > 2 && isFlagGroup(options, flags, token)) {
        for (char c : token.substring(1).toCharArray()) split.add("-" + c);
      }
      else split.add(token);
      for (String next : split) {
        // Pieces of a group are looked up on their own; a word not starting with '-' is never an
        // option.
        Option option = token.startsWith("-") ? findOption(options, next) : null;
        // A bare flag becomes its long form with an explicit true, so commons-cli sees an attached
        // value and cannot take the next token; "--flag=false" keeps its own value.
        if (option != null && flags.contains(option) && !next.contains("=")) {
          result.add("--" + option.getLongOpt() + "=true");
        }
        else if (strict || option != null || !next.startsWith("-") || next.length() == 1) {
          result.add(next);
          // The next token becomes this option's value only when the value is required and not
          // attached: "--opt" or "-o" sets this, "--opt=v" and "-ov" do not.
          valueNext = option != null && option.hasArg() && !option.hasOptionalArg()
                      && (next.startsWith("--") ? !next.contains("=") : next.length() == 2);
        }
      }
    }
    return result;
  }

  private static Option findOption(Options options, String token) {
    // Strips the leading dashes and anything from '=' on, so "--opt=v" looks up "opt" and "-ov"
    // looks up "o", because a short option is its first character; "--" leaves an empty name and
    // gives null.
    String name = token.replaceFirst("^--?", "");
    int eq = name.indexOf('=');
    if (eq >= 0) name = name.substring(0, eq);
    if (name.isEmpty()) return null;
    if (token.startsWith("--")) return options.hasLongOption(name) ? options.getOption(name) : null;
    return options.hasShortOption(name.substring(0, 1)) ? options.getOption(name.substring(0, 1)) : null;
  }

  private static boolean isFlagGroup(Options options, List<Option> flags, String token) {
    for (char c : token.substring(1).toCharArray()) {
      // Any character that is unknown or not a flag makes the whole token a single option,
      // possibly with an attached value.
      Option option = options.getOption(String.valueOf(c));
      if (option == null || !flags.contains(option)) return false;
    }
    return true;
  }

  /** Thrown when an option's value cannot be applied. */
  public static class IllegalOptionException extends RuntimeException {
    public IllegalOptionException(String message) {
      super(message);
    }

    public IllegalOptionException(Option option, String value) {
      this(option, value, null);
    }

    public IllegalOptionException(Option option, String value, Throwable cause) {
      // For example: Illegal value 'abc' for option '--memory'.
      super("Illegal value '" + value + "' for option '--" + option.getLongOpt() + "'", cause);
    }
  }

  /** Applies the values of one option to the command being parsed, available as {@link #getCmd()}. */
  public abstract static class OptionHandler<CMD> {
    private final Option myOption;
    /**
     * Set only while handle runs and cleared in finally, even when handling throws, so getCmd is
     * null outside handleValues.
     */
    private CMD myCmd;

    protected OptionHandler(Option option) {
      if (option == null) throw new IllegalArgumentException("option is null");
      myOption = option;
    }

    public Option getOption() {
      return myOption;
    }

    public CMD getCmd() {
      return myCmd;
    }

    public void handle(CMD cmd, CommandLine line) {
      // getOptionValues gives null when the option was given bare.
      handle(cmd, line.getOptionValues(myOption));
    }

    /** Applies the given values, as if the option had been given with them. */
    public void handle(CMD cmd, String[] values) {
      myCmd = cmd;
      try {
        handleValues(values);
      }
      finally {
        myCmd = null;
      }
    }

    /** The values given for the option, null when the option was given without any. */
    protected abstract void handleValues(String[] values);
  }

  /** Handles all values of a repeated option at once. */
  public abstract static class ListHandler<CMD> extends OptionHandler<CMD> {
    protected ListHandler(Option option) {
      super(option);
    }

    @Override
    protected void handleValues(String[] values) {
      // Subclasses always get an array, which is empty for a bare option.
      handleValueList(values == null ? new String[0] : values);
    }

    public abstract void handleValueList(String[] values);
  }

  public static class StringListHandler<CMD> extends ListHandler<CMD> {
    private final BiConsumer<CMD, String[]> mySetter;

    public StringListHandler(Option option, BiConsumer<CMD, String[]> setter) {
      super(option);
      mySetter = setter;
    }

    @Override
    public void handleValueList(String[] values) {
      mySetter.accept(getCmd(), values);
    }
  }

  /** Maps every value, then hands over the typed array. */
  public static class MappedListHandler<CMD, T> extends ListHandler<CMD> {
    private final Class<T> myType;
    private final Function1<? super String, ? extends T> myMapper;
    private final BiConsumer<CMD, T[]> mySetter;

    public MappedListHandler(Option option, Class<T> type, Function1<? super String, ? extends T> mapper, BiConsumer<CMD, T[]> setter) {
      super(option);
      myType = type;
      myMapper = mapper;
      mySetter = setter;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleValueList(String[] values) {
      // Array.newInstance makes a real array of the element type for the setter; exceptions from
      // the mapper pass through unwrapped.
      T[] result = (T[])Array.newInstance(myType, values.length);
      for (int i = 0; i < values.length; i++) {
        result[i] = myMapper.invoke(values[i]);
      }
      mySetter.accept(getCmd(), result);
    }
  }

  /** Collects "key=value" entries (a bare "key" has an empty value) into an ordered map. */
  public abstract static class LabelListHandler<CMD> extends ListHandler<CMD> {
    protected LabelListHandler(Option option) {
      super(option);
    }

    /** Null skips the value. */
    protected Pair<String, String> toLabel(String value) {
      int eq = value.indexOf('=');
      // Splits at the first '=': "a=b=c" gives ("a", "b=c") and "a" gives ("a", "").
      return eq < 0 ? new Pair<>(value, "") : new Pair<>(value.substring(0, eq), value.substring(eq + 1));
    }

    @Override
    public void handleValueList(String[] values) {
      Map<String, String> labels = new LinkedHashMap<>();
      for (String value : values) {
        Pair<String, String> label = toLabel(value);
        if (label == null) continue;
        // An empty key such as "=x" is rejected. A repeated key keeps its first position but takes
        // the last value, as LinkedHashMap does on put.
        if (label.getFirst().isEmpty()) throw new IllegalOptionException(getOption(), value);
        labels.put(label.getFirst(), label.getSecond());
      }
      handleLabels(labels);
    }

    protected abstract void handleLabels(Map<String, String> labels);
  }

  public static class LabelListHandlerImpl<CMD> extends LabelListHandler<CMD> {
    private final Function1<? super String, Pair<String, String>> myToLabel;
    private final BiConsumer<CMD, Map<String, String>> mySetter;

    public LabelListHandlerImpl(Option option, Function1<? super String, Pair<String, String>> toLabel, BiConsumer<CMD, Map<String, String>> setter) {
      super(option);
      myToLabel = toLabel;
      mySetter = setter;
    }

    @Override
    protected Pair<String, String> toLabel(String value) {
      // The given function may return null to skip a value.
      return myToLabel.invoke(value);
    }

    @Override
    protected void handleLabels(Map<String, String> labels) {
      mySetter.accept(getCmd(), labels);
    }
  }

  /** Handles each value of the option in turn; the last one given wins for plain setters. */
  public abstract static class SingleValueHandler<CMD> extends OptionHandler<CMD> {
    protected SingleValueHandler(Option option) {
      super(option);
    }

    @Override
    protected void handleValues(String[] values) {
      // A bare option still calls handleEachValue once, with null; given values are handled one by
      // one, in order.
      if (values == null) {
        handleEachValue(null);
        return;
      }
      for (String value : values) handleEachValue(value);
    }

    public abstract void handleEachValue(String argument);
  }

  public static class EachValueHandler<CMD> extends SingleValueHandler<CMD> {
    private final BiConsumer<CMD, String> mySetter;

    public EachValueHandler(Option option, BiConsumer<CMD, String> setter) {
      super(option);
      mySetter = setter;
    }

    @Override
    public void handleEachValue(String argument) {
      // A bare option is an error here, and its message shows the value as 'null'.
      if (argument == null) throw new IllegalOptionException(getOption(), null);
      mySetter.accept(getCmd(), argument);
    }
  }

  /** A flag: given bare it is true, otherwise its value must be "true" or "false". */
  public abstract static class BooleanOptionHandler<CMD> extends SingleValueHandler<CMD> {
    protected BooleanOptionHandler(Option option) {
      super(option);
    }

    @Override
    public void handleEachValue(String argument) {
      // Case-insensitive. Because normalizeTokens turns a bare flag into "=true", null arrives
      // only when handle is called without values.
      if (argument == null || argument.equalsIgnoreCase("true")) handleValue(true);
      else if (argument.equalsIgnoreCase("false")) handleValue(false);
      else throw new IllegalOptionException(getOption(), argument);
    }

    public abstract void handleValue(boolean value);
  }

  public static class BooleanOptionHandlerImpl<CMD> extends BooleanOptionHandler<CMD> {
    private final BiConsumer<CMD, Boolean> mySetter;

    public BooleanOptionHandlerImpl(Option option, BiConsumer<CMD, Boolean> setter) {
      super(option);
      mySetter = setter;
    }

    @Override
    public void handleValue(boolean value) {
      mySetter.accept(getCmd(), value);
    }
  }

  // A number with an optional value-type-specific parse; bad text is reported against the option.
  abstract static class NumberHandler<CMD, N> extends SingleValueHandler<CMD> {
    private final BiConsumer<CMD, N> mySetter;

    NumberHandler(Option option, BiConsumer<CMD, N> setter) {
      super(option);
      mySetter = setter;
    }

    abstract N parse(String text);

    @Override
    public void handleEachValue(String argument) {
      N value;
      try {
        // Surrounding spaces are ignored. A missing value becomes "", which every subclass's parse
        // rejects.
        value = parse(argument == null ? "" : argument.trim());
      }
      catch (IllegalArgumentException e) {
        // NumberFormatException is an IllegalArgumentException, so text out of range (such as
        // "3000000000" for an integer) is reported here with the original argument.
        throw new IllegalOptionException(getOption(), argument, e);
      }
      handleNumber(value);
    }

    void handleNumber(N value) {
      mySetter.accept(getCmd(), value);
    }
  }

  public static class IntegerOptionHandler<CMD> extends NumberHandler<CMD, Integer> {
    public IntegerOptionHandler(Option option, BiConsumer<CMD, Integer> setter) {
      super(option, setter);
    }

    @Override
    Integer parse(String text) {
      return Integer.parseInt(text);
    }
  }

  public static class LongOptionHandler<CMD> extends NumberHandler<CMD, Long> {
    public LongOptionHandler(Option option, BiConsumer<CMD, Long> setter) {
      super(option, setter);
    }

    @Override
    Long parse(String text) {
      return Long.parseLong(text);
    }
  }

  public static class DoubleOptionHandler<CMD> extends NumberHandler<CMD, Double> {
    public DoubleOptionHandler(Option option, BiConsumer<CMD, Double> setter) {
      super(option, setter);
    }

    @Override
    Double parse(String text) {
      return Double.parseDouble(text);
    }
  }

  /**
   * A size in bytes: a number with an optional binary unit b, k, m, g, t, p (any case, "kb"/"kib" forms too), as
   * docker reads it; "-1" means unlimited.
   */
  public static class MemoryOptionHandler<CMD> extends NumberHandler<CMD, Long> {
    private static final Pattern MEMORY = Pattern.compile("(\\d+(?:\\.\\d+)?) ?([kmgtp])?(?:i?b)?", Pattern.CASE_INSENSITIVE);

    public MemoryOptionHandler(Option option, BiConsumer<CMD, Long> setter) {
      super(option, setter);
    }

    /**
     * For subclasses that override handleMemory instead of supplying a setter.
     */
    protected MemoryOptionHandler(Option option) {
      this(option, null);
    }

    @Override
    Long parse(String text) {
      return parseMemory(text);
    }

    @Override
    void handleNumber(Long value) {
      handleMemory(value);
    }

    protected void handleMemory(long bytes) {
      super.handleNumber(bytes);
    }

    public static long parseMemory(String text) {
      // Checked before the pattern, which accepts no sign.
      if (text.equals("-1")) return -1;
      Matcher matcher = MEMORY.matcher(text);
      if (!matcher.matches()) throw new IllegalArgumentException("Invalid size: '" + text + "'");
      String unit = matcher.group(2) == null ? "" : matcher.group(2).toLowerCase(Locale.ROOT);
      // indexOf gives 0 to 4 for k to p, so k means 1024^1 and p means 1024^5. An empty unit would
      // also find index 0, hence the reset to power 0 below.
      int power = "kmgtp".indexOf(unit) + 1;
      if (unit.isEmpty()) power = 0;
      // For example, "512m" gives 512*1024^2 = 536870912, "1.5k" gives 1536, and "0.1k" truncates
      // 102.4 to 102. A product beyond the long range is clamped to Long.MAX_VALUE by the cast.
      return (long)(Double.parseDouble(matcher.group(1)) * Math.pow(1024, power));
    }
  }

  /** A Go-style duration such as "1m30s" or "500ms", passed on in nanoseconds. */
  public static class DurationHandler<CMD> extends NumberHandler<CMD, Long> {
    /**
     * "ms" comes before "m" in the alternation, so "500ms" is not read as 500 minutes followed by
     * a stray "s".
     */
    private static final Pattern PART = Pattern.compile("(\\d+(?:\\.\\d+)?)(ns|us|µs|ms|s|m|h)");

    public DurationHandler(Option option, BiConsumer<CMD, Long> setter) {
      super(option, setter);
    }

    @Override
    Long parse(String text) {
      // A bare "0" is the only number allowed without a unit; "5" leaves end at 0 and fails below.
      if (text.equals("0")) return 0L;
      Matcher matcher = PART.matcher(text);
      double nanos = 0;
      int end = 0;
      // Parts must follow each other with no gap, because the loop stops at the first match that
      // does not start where the previous one ended. For example, "1m30s" sums 60e9 + 30e9 =
      // 90000000000 ns.
      while (matcher.find() && matcher.start() == end) {
        nanos += Double.parseDouble(matcher.group(1)) * switch (matcher.group(2)) {
          case "ns" -> 1d;
          case "us", "µs" -> 1e3;
          case "ms" -> 1e6;
          case "s" -> 1e9;
          case "m" -> 60e9;
          default -> 3600e9;
        };
        end = matcher.end();
      }
      // Rejects empty text and anything with a sign or junk, such as "-1s" (its match starts at 1,
      // not 0) or "1m x".
      if (end == 0 || end != text.length()) throw new IllegalArgumentException("Invalid duration: '" + text + "'");
      // Fractions of a nanosecond are truncated.
      return (long)nanos;
    }
  }

  /** Port publications "[ip:][hostPort[-end]:]containerPort[-end][/protocol]". */
  public static class PortBindingOptionHandler<CMD> extends ListHandler<CMD> {
    private final BiConsumer<CMD, DockerPortSpec[]> mySetter;

    public PortBindingOptionHandler(Option option, BiConsumer<CMD, DockerPortSpec[]> setter) {
      super(option);
      mySetter = setter;
    }

    @Override
    public void handleValueList(String[] values) {
      DockerPortSpec[] specs = new DockerPortSpec[values.length];
      for (int i = 0; i < values.length; i++) {
        try {
          // The first malformed value aborts the whole option with an IllegalOptionException that
          // carries it, and the setter is not called.
          specs[i] = DockerPortSpec.Companion.fromString(values[i]);
        }
        catch (IllegalArgumentException e) {
          throw new IllegalOptionException(getOption(), values[i], e);
        }
      }
      mySetter.accept(getCmd(), specs);
    }
  }
}
