/*
 * Declares the options `docker run` accepts as commons-cli Option objects and pairs each with a
 * handler that a subclass supplies through an abstract factory method for its command type CMD.
 * createAllHandlers walks the options in a fixed order, building each Option and passing it to its
 * factory. The nested handlers parse structured values: env and label files through readLines,
 * attach streams, mounts, IPC modes, ulimits, GPU requests and links. Malformed values are
 * rejected by throwing IllegalOptionException with the option and the offending text. Parsed
 * results reach the command either through BiConsumer setters given to a handler or through
 * abstract hooks a subclass fills in.
 */
package com.intellij.docker.agent.cli.model;

import com.github.dockerjava.api.model.Device;
import com.github.dockerjava.api.model.DeviceRequest;
import com.github.dockerjava.api.model.Mount;
import com.github.dockerjava.api.model.MountType;
import org.apache.commons.cli.Option;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;

/**
 * Declares every docker run option once. Subclasses decide how each value reaches CMD by supplying its handler.
 */
public abstract class DockerRunCliParserBase<CMD> extends CliParserBase<CMD> {
  /**
   * Each entry builds its Option with builder13, passing a short name where the option has one
   * (such as "h" for --hostname), then the long name, and hands it to the factory of the same
   * name. The list holds 74 handlers, one per abstract factory below.
   */
  @Override
  protected List<OptionHandler<CMD>> createAllHandlers() {
    List<OptionHandler<CMD>> result = new ArrayList<>();
    result.add(name(builder13().longOpt("name").hasArg().build()));
    result.add(hostname(builder13("h").longOpt("hostname").hasArg().build()));
    result.add(user(builder13("u").longOpt("user").hasArg().build()));
    result.add(memory(builder13("m").longOpt("memory").hasArg().build()));
    result.add(memorySwap(builder13().longOpt("memory-swap").hasArg().build()));
    result.add(memorySwappiness(builder13().longOpt("memory-swappiness").hasArg().build()));
    result.add(shmSize(builder13().longOpt("shm-size").hasArg().build()));
    result.add(mount(builder13().longOpt("mount").hasArg().build()));
    result.add(tmpfs(builder13().longOpt("tmpfs").hasArg().build()));
    result.add(kernelMemory(builder13().longOpt("kernel-memory").hasArg().build()));
    result.add(memoryReservation(builder13().longOpt("memory-reservation").hasArg().build()));
    result.add(cpusetCpus(builder13().longOpt("cpuset-cpus").hasArg().build()));
    result.add(cpuShares(builder13("c").longOpt("cpu-shares").hasArg().build()));
    result.add(cpuPeriod(builder13().longOpt("cpu-period").hasArg().build()));
    result.add(cpuQuota(builder13().longOpt("cpu-quota").hasArg().build()));
    result.add(cpusetMems(builder13().longOpt("cpuset-mems").hasArg().build()));
    result.add(cpus(builder13().longOpt("cpus").hasArg().build()));
    result.add(blkioWeight(builder13().longOpt("blkio-weight").hasArg().build()));
    // Flag-like options combine hasArg() with optionalArg(true), so commons-cli accepts them bare
    // ("--oom-kill-disable") as well as with a value attached. Reading that value is left to the
    // BooleanOptionHandler the subclass returns.
    result.add(oomKillDisable(builder13().longOpt("oom-kill-disable").hasArg().optionalArg(true).build()));
    // Unlike the flags around it, --attach always needs a value: each value names one stream and
    // goes to AttachOptionHandler below.
    result.add(attach(builder13("a").longOpt("attach").hasArg().build()));
    result.add(detach(builder13("d").longOpt("detach").hasArg().optionalArg(true).build()));
    result.add(tty(builder13("t").longOpt("tty").hasArg().optionalArg(true).build()));
    result.add(interactive(builder13("i").longOpt("interactive").hasArg().optionalArg(true).build()));
    result.add(env(builder13("e").longOpt("env").hasArg().build()));
    result.add(envFile(builder13().longOpt("env-file").hasArg().build()));
    result.add(entrypoint(builder13().longOpt("entrypoint").hasArg().build()));
    result.add(workingDir(builder13("w").longOpt("workdir").hasArg().build()));
    result.add(expose(builder13().longOpt("expose").hasArg().build()));
    result.add(addHost(builder13().longOpt("add-host").hasArg().build()));
    result.add(label(builder13("l").longOpt("label").hasArg().build()));
    result.add(labelFile(builder13().longOpt("label-file").hasArg().build()));
    result.add(securityOpt(builder13().longOpt("security-opt").hasArg().build()));
    result.add(volume(builder13("v").longOpt("volume").hasArg().build()));
    result.add(link(builder13().longOpt("link").hasArg().build()));
    result.add(lxcConf(builder13().longOpt("lxc-conf").hasArg().build()));
    result.add(logDriver(builder13().longOpt("log-driver").hasArg().build()));
    result.add(logOpt(builder13().longOpt("log-opt").hasArg().build()));
    result.add(macAddress(builder13().longOpt("mac-address").hasArg().build()));
    result.add(publish(builder13("p").longOpt("publish").hasArg().build()));
    // The short name "P" is kept apart from "p" (--publish), so the two differ only by letter
    // case.
    result.add(publishAll(builder13("P").longOpt("publish-all").hasArg().optionalArg(true).build()));
    result.add(privileged(builder13().longOpt("privileged").hasArg().optionalArg(true).build()));
    result.add(readOnlyRootfs(builder13().longOpt("read-only").hasArg().optionalArg(true).build()));
    result.add(healthCmd(builder13().longOpt("health-cmd").hasArg().build()));
    result.add(noHealthcheck(builder13().longOpt("no-healthcheck").hasArg().optionalArg(true).build()));
    result.add(healthInterval(builder13().longOpt("health-interval").hasArg().build()));
    result.add(healthRetries(builder13().longOpt("health-retries").hasArg().build()));
    result.add(healthStartPeriod(builder13().longOpt("health-start-period").hasArg().build()));
    result.add(healthTimeout(builder13().longOpt("health-timeout").hasArg().build()));
    result.add(dns(builder13().longOpt("dns").hasArg().build()));
    result.add(dnsSearch(builder13().longOpt("dns-search").hasArg().build()));
    result.add(volumesFrom(builder13().longOpt("volumes-from").hasArg().build()));
    result.add(cidfile(builder13().longOpt("cidfile").hasArg().build()));
    result.add(platform(builder13().longOpt("platform").hasArg().build()));
    result.add(capAdd(builder13().longOpt("cap-add").hasArg().build()));
    result.add(capDrop(builder13().longOpt("cap-drop").hasArg().build()));
    result.add(cpuRealtimeRuntime(builder13().longOpt("cpu-rt-runtime").hasArg().build()));
    result.add(restart(builder13().longOpt("restart").hasArg().build()));
    result.add(network(builder13().longOpt("network").hasArg().build()));
    result.add(networkAlias(builder13().longOpt("network-alias").hasArg().build()));
    result.add(ip(builder13().longOpt("ip").hasArg().build()));
    result.add(ip6(builder13().longOpt("ip6").hasArg().build()));
    result.add(device(builder13().longOpt("device").hasArg().build()));
    result.add(runtime(builder13().longOpt("runtime").hasArg().build()));
    // --rm is declared like the other flags, so it may appear bare or with a value.
    result.add(rm(builder13().longOpt("rm").hasArg().optionalArg(true).build()));
    result.add(ipc(builder13().longOpt("ipc").hasArg().build()));
    result.add(ulimit(builder13().longOpt("ulimit").hasArg().build()));
    // The factory for --device-cgroup-rule is named deviceCgroupRuleHandler, not after the option
    // like the rest; any subclass overrides it under that name.
    result.add(deviceCgroupRuleHandler(builder13().longOpt("device-cgroup-rule").hasArg().build()));
    result.add(groupAdd(builder13().longOpt("group-add").hasArg().build()));
    result.add(cgroupParent(builder13().longOpt("cgroup-parent").hasArg().build()));
    result.add(cgroupns(builder13().longOpt("cgroupns").hasArg().build()));
    result.add(sysctl(builder13().longOpt("sysctl").hasArg().build()));
    result.add(gpus(builder13().longOpt("gpus").hasArg().build()));
    result.add(init(builder13().longOpt("init").hasArg().optionalArg(true).build()));
    result.add(userns(builder13().longOpt("userns").hasArg().build()));
    return result;
  }

  /**
   * Each factory's return type fixes how the option's value is parsed (single value, list, memory
   * size, duration, and so on). The subclass decides only how the parsed result is applied to CMD.
   */
  public abstract SingleValueHandler<CMD> name(Option option);
  public abstract SingleValueHandler<CMD> hostname(Option option);
  public abstract SingleValueHandler<CMD> user(Option option);
  public abstract MemoryOptionHandler<CMD> memory(Option option);
  public abstract MemoryOptionHandler<CMD> memorySwap(Option option);
  public abstract MemoryOptionHandler<CMD> memorySwappiness(Option option);
  public abstract MemoryOptionHandler<CMD> shmSize(Option option);
  public abstract MountOptionHandler<CMD> mount(Option option);
  public abstract SingleValueHandler<CMD> tmpfs(Option option);
  public abstract MemoryOptionHandler<CMD> kernelMemory(Option option);
  public abstract MemoryOptionHandler<CMD> memoryReservation(Option option);
  public abstract SingleValueHandler<CMD> cpusetCpus(Option option);
  public abstract IntegerOptionHandler<CMD> cpuShares(Option option);
  public abstract LongOptionHandler<CMD> cpuPeriod(Option option);
  public abstract LongOptionHandler<CMD> cpuQuota(Option option);
  public abstract SingleValueHandler<CMD> cpusetMems(Option option);
  public abstract DoubleOptionHandler<CMD> cpus(Option option);
  public abstract IntegerOptionHandler<CMD> blkioWeight(Option option);
  public abstract BooleanOptionHandler<CMD> oomKillDisable(Option option);
  public abstract AttachOptionHandler<CMD> attach(Option option);
  public abstract BooleanOptionHandler<CMD> detach(Option option);
  public abstract BooleanOptionHandler<CMD> tty(Option option);
  public abstract BooleanOptionHandler<CMD> interactive(Option option);
  public abstract ListHandler<CMD> env(Option option);
  /**
   * envFile and labelFile return inner, non-static classes, which use the enclosing parser's CMD
   * rather than a type parameter of their own.
   */
  public abstract EnvFileListHandler envFile(Option option);
  public abstract SingleValueHandler<CMD> entrypoint(Option option);
  public abstract SingleValueHandler<CMD> workingDir(Option option);
  public abstract ListHandler<CMD> expose(Option option);
  public abstract StringListHandler<CMD> addHost(Option option);
  public abstract LabelListHandler<CMD> label(Option option);
  public abstract LabelFileListHandler labelFile(Option option);
  public abstract ListHandler<CMD> securityOpt(Option option);
  public abstract ListHandler<CMD> volume(Option option);
  /**
   * The wildcard leaves the element type of the link list to the subclass, which fixes it through
   * LinkOptionHandler.createLink.
   */
  public abstract LinkOptionHandler<CMD, ?> link(Option option);
  public abstract ListHandler<CMD> lxcConf(Option option);
  public abstract SingleValueHandler<CMD> logDriver(Option option);
  public abstract ListHandler<CMD> logOpt(Option option);
  public abstract SingleValueHandler<CMD> macAddress(Option option);
  public abstract PortBindingOptionHandler<CMD> publish(Option option);
  public abstract BooleanOptionHandler<CMD> publishAll(Option option);
  public abstract BooleanOptionHandler<CMD> privileged(Option option);
  public abstract BooleanOptionHandler<CMD> readOnlyRootfs(Option option);
  public abstract SingleValueHandler<CMD> healthCmd(Option option);
  public abstract BooleanOptionHandler<CMD> noHealthcheck(Option option);
  public abstract DurationHandler<CMD> healthInterval(Option option);
  public abstract IntegerOptionHandler<CMD> healthRetries(Option option);
  public abstract DurationHandler<CMD> healthStartPeriod(Option option);
  public abstract DurationHandler<CMD> healthTimeout(Option option);
  public abstract StringListHandler<CMD> dns(Option option);
  public abstract StringListHandler<CMD> dnsSearch(Option option);
  public abstract MappedListHandler<CMD, ?> volumesFrom(Option option);
  public abstract SingleValueHandler<CMD> cidfile(Option option);
  public abstract SingleValueHandler<CMD> platform(Option option);
  public abstract ListHandler<CMD> capAdd(Option option);
  public abstract ListHandler<CMD> capDrop(Option option);
  public abstract LongOptionHandler<CMD> cpuRealtimeRuntime(Option option);
  public abstract SingleValueHandler<CMD> restart(Option option);
  public abstract SingleValueHandler<CMD> network(Option option);
  public abstract ListHandler<CMD> networkAlias(Option option);
  public abstract SingleValueHandler<CMD> ip(Option option);
  public abstract SingleValueHandler<CMD> ip6(Option option);
  /**
   * Only device pins its mapped element type to docker-java's Device; volumesFrom leaves it open
   * with a wildcard.
   */
  public abstract MappedListHandler<CMD, Device> device(Option option);
  public abstract SingleValueHandler<CMD> runtime(Option option);
  public abstract BooleanOptionHandler<CMD> rm(Option option);
  public abstract IPCOptionHandler<CMD> ipc(Option option);
  public abstract UlimitOptionHandler<CMD> ulimit(Option option);
  public abstract SingleValueHandler<CMD> deviceCgroupRuleHandler(Option option);
  public abstract StringListHandler<CMD> groupAdd(Option option);
  public abstract SingleValueHandler<CMD> cgroupParent(Option option);
  public abstract SingleValueHandler<CMD> cgroupns(Option option);
  public abstract SingleValueHandler<CMD> sysctl(Option option);
  public abstract GpuDeviceRequestHandler<CMD> gpus(Option option);
  public abstract BooleanOptionHandler<CMD> init(Option option);
  public abstract SingleValueHandler<CMD> userns(Option option);

  /** Reads env files ("KEY=value" or "KEY" lines, "#" comments) and hands their lines on. */
  public abstract class EnvFileListHandler extends ListHandler<CMD> {
    /**
     * The option is passed up so that read failures can report it.
     */
    protected EnvFileListHandler(Option option) {
      super(option);
    }

    @Override
    public void handleValueList(String[] files) {
      // All given files are read in order and their lines joined into one array before handleLines
      // runs. What a bare "KEY" line means is left to the subclass's handleLines.
      handleLines(readLines(getOption(), files));
    }

    /**
     * Receives lines already stripped, with blank lines and comment lines removed.
     */
    protected abstract void handleLines(String[] lines);
  }

  /** Reads label files ("key=value" or "key" lines, "#" comments) and hands their lines on. */
  public abstract class LabelFileListHandler extends ListHandler<CMD> {
    protected LabelFileListHandler(Option option) {
      super(option);
    }

    @Override
    public void handleValueList(String[] files) {
      // Same flow as EnvFileListHandler: every file's lines arrive in a single handleLines call,
      // in file order.
      handleLines(readLines(getOption(), files));
    }

    protected abstract void handleLines(String[] lines);
  }

  /**
   * Reads each file as UTF-8 in the order given and keeps its non-empty, non-comment lines in file
   * order. For example, the lines "  A=1 ", "", "# note" and "B" give ["A=1", "B"]. A relative
   * path resolves against the process's working directory.
   */
  static String[] readLines(Option option, String[] files) {
    List<String> result = new ArrayList<>();
    for (String file : files) {
      try {
        for (String line : Files.readAllLines(Path.of(file), StandardCharsets.UTF_8)) {
          String trimmed = line.strip();
          // The "#" check runs after strip(), so indented comment lines are dropped too. A
          // trailing comment such as "A=1 # x" is kept whole as part of the line.
          if (!trimmed.isEmpty() && !trimmed.startsWith("#")) result.add(trimmed);
        }
      }
      catch (IOException e) {
        // The first file that can't be read stops the whole call; lines already gathered are
        // discarded and the file name goes into the exception.
        throw new IllegalOptionException(option, file, e);
      }
    }
    return result.toArray(new String[0]);
  }

  /** "stdin", "stdout" or "stderr", each switching on that stream. */
  public static class AttachOptionHandler<CMD> extends ListHandler<CMD> {
    /**
     * Three setters, one per stream. Each is called with true only when its stream is named, and
     * is never called with false.
     */
    private final BiConsumer<CMD, Boolean> myStdin;
    private final BiConsumer<CMD, Boolean> myStdout;
    private final BiConsumer<CMD, Boolean> myStderr;

    public AttachOptionHandler(Option option, BiConsumer<CMD, Boolean> stdin, BiConsumer<CMD, Boolean> stdout, BiConsumer<CMD, Boolean> stderr) {
      super(option);
      myStdin = stdin;
      myStdout = stdout;
      myStderr = stderr;
    }

    @Override
    public void handleValueList(String[] values) {
      for (String value : values) {
        // Lower-casing with Locale.ROOT makes "STDOUT" and "stdout" match whatever the default
        // locale is. Any other name throws before its setter runs, although setters for earlier
        // values have already been applied.
        BiConsumer<CMD, Boolean> setter = switch (value.toLowerCase(Locale.ROOT)) {
          case "stdin" -> myStdin;
          case "stdout" -> myStdout;
          case "stderr" -> myStderr;
          default -> throw new IllegalOptionException(getOption(), value);
        };
        // A stream named twice, as in "-a stdout -a stdout", has its setter called twice with
        // true.
        setter.accept(getCmd(), true);
      }
    }
  }

  /** "type=bind|volume|tmpfs,source=...,target=...,readonly" entries. */
  public static class MountOptionHandler<CMD> extends ListHandler<CMD> {
    private final BiConsumer<CMD, List<Mount>> mySetter;

    public MountOptionHandler(Option option, BiConsumer<CMD, List<Mount>> setter) {
      super(option);
      mySetter = setter;
    }

    @Override
    public void handleValueList(String[] values) {
      // Every value is parsed before the setter runs, so one bad mount throws and none of the
      // mounts reach the command. The setter gets the whole list in a single call.
      List<Mount> mounts = new ArrayList<>();
      for (String value : values) mounts.add(parseMount(value));
      mySetter.accept(getCmd(), mounts);
    }

    private Mount parseMount(String value) {
      // A mount with no type field stays a volume mount.
      Mount mount = new Mount().withType(MountType.VOLUME);
      // Keys are trimmed and lower-cased, values only trimmed, and a field without '=' yields a
      // null value. An empty inner field, as in "a=1,,b=2", gives key "" and falls to the default
      // branch, which throws.
      for (String field : value.split(",")) {
        int eq = field.indexOf('=');
        String key = (eq < 0 ? field : field.substring(0, eq)).trim().toLowerCase(Locale.ROOT);
        String val = eq < 0 ? null : field.substring(eq + 1).trim();
        switch (key) {
          case "type" -> {
            try {
              // A bare "type" turns the null value into the text "null" before the enum lookup.
              // Names MountType does not know raise IllegalArgumentException, which is rethrown as
              // an option error.
              mount.withType(MountType.valueOf(String.valueOf(val).toUpperCase(Locale.ROOT)));
            }
            catch (IllegalArgumentException e) {
              throw new IllegalOptionException(getOption(), value, e);
            }
          }
          case "source", "src" -> mount.withSource(val);
          case "target", "destination", "dst" -> mount.withTarget(val);
          // A bare "readonly" or "ro" means true. With a value, only "true" in any letter case
          // gives true, so "ro=yes" gives false.
          case "readonly", "ro" -> mount.withReadOnly(val == null || Boolean.parseBoolean(val));
          default -> throw new IllegalOptionException(getOption(), value);
        }
      }
      // The target is required. For example, "type=bind,src=/a,dst=/b,ro" gives a bind mount from
      // /a to /b, read-only, while "src=/a" alone is rejected.
      if (mount.getTarget() == null || mount.getTarget().isEmpty()) throw new IllegalOptionException(getOption(), value);
      return mount;
    }
  }

  /** IPC modes docker accepts: "", none, private, shareable, host or container:NAME. */
  public static class IPCOptionHandler<CMD> extends EachValueHandler<CMD> {
    public IPCOptionHandler(Option option, BiConsumer<CMD, String> setter) {
      super(option, setter);
    }

    @Override
    public void handleEachValue(String argument) {
      // Matching is exact and case-sensitive. The empty string is accepted, "container:db" passes,
      // and a bare "container:" or a null argument is rejected.
      boolean valid = argument != null && (List.of("", "none", "private", "shareable", "host").contains(argument) ||
                                           argument.startsWith("container:") && argument.length() > "container:".length());
      if (!valid) throw new IllegalOptionException(getOption(), argument);
      // The argument reaches the inherited handling, and with it the setter, only after it has
      // passed the check above.
      super.handleEachValue(argument);
    }
  }

  /** "name=soft[:hard]" limits; without a hard limit it equals the soft one. */
  public abstract static class UlimitOptionHandler<CMD> extends ListHandler<CMD> {
    protected UlimitOptionHandler(Option option) {
      super(option);
    }

    @Override
    public void handleValueList(String[] values) {
      List<CliUlimit> limits = new ArrayList<>();
      for (String value : values) {
        // Splitting at most once means the name ends at the first '=', and everything after it is
        // the limits part. A value with no '=' or a blank name is rejected.
        String[] nameAndLimits = value.split("=", 2);
        if (nameAndLimits.length != 2 || nameAndLimits[0].isBlank()) throw new IllegalOptionException(getOption(), value);
        // The -1 limit keeps empty parts, so "1024:" gives ["1024", ""]. Parsing "" as the hard
        // limit then fails instead of quietly treating it like "1024".
        String[] softHard = nameAndLimits[1].split(":", -1);
        try {
          long soft = Long.parseLong(softHard[0].trim());
          long hard = softHard.length > 1 ? Long.parseLong(softHard[1].trim()) : soft;
          // Examples: "nofile=1024:2048" gives soft 1024 and hard 2048, and "nofile=1024" gives
          // 1024 for both. "nofile=2048:1024" and "nofile=1:2:3" are rejected. This exception is
          // not a NumberFormatException, so it passes the catch below unchanged.
          if (softHard.length > 2 || soft > hard) throw new IllegalOptionException(getOption(), value);
          limits.add(new CliUlimit(nameAndLimits[0].trim(), soft, hard));
        }
        catch (NumberFormatException e) {
          throw new IllegalOptionException(getOption(), value, e);
        }
      }
      // The hook runs only once every value has parsed, and it receives all limits together.
      handleUlimits(limits);
    }

    protected abstract void handleUlimits(List<CliUlimit> limits);

    /**
     * Immutable holder for one parsed limit, with the name trimmed and both bounds set.
     */
    public static final class CliUlimit {
      private final String myName;
      private final long mySoft;
      private final long myHard;

      public CliUlimit(String name, long soft, long hard) {
        myName = name;
        mySoft = soft;
        myHard = hard;
      }

      public String getName() {
        return myName;
      }

      public long getSoft() {
        return mySoft;
      }

      public long getHard() {
        return myHard;
      }
    }
  }

  /** "all", a count, or "count=N,device=ID,driver=D,capabilities=C" entries; always asks for the gpu capability. */
  public abstract static class GpuDeviceRequestHandler<CMD> extends SingleValueHandler<CMD> {
    protected GpuDeviceRequestHandler(Option option) {
      super(option);
    }

    @Override
    public void handleEachValue(String argument) {
      // The blank check must come first, because allMatch on an empty string is true and would
      // send "" to Integer.parseInt.
      if (argument == null || argument.isBlank()) throw new IllegalOptionException(getOption(), argument);
      DeviceRequest request = new DeviceRequest();
      // "gpu" is always the first capability, and each capabilities=... field adds one more. They
      // are sent as a single inner list, so "capabilities=compute" gives [[gpu, compute]].
      List<String> capabilities = new ArrayList<>(List.of("gpu"));
      List<String> deviceIds = new ArrayList<>();
      try {
        // "all" becomes count -1, and a plain digit string such as "2" becomes that count. A digit
        // string too large for an int throws NumberFormatException, which is wrapped below.
        if (argument.equals("all")) request.withCount(-1);
        else if (argument.chars().allMatch(Character::isDigit)) request.withCount(Integer.parseInt(argument));
        else {
          // Each field must be key=value; the key is trimmed but the value is not. A repeated
          // count keeps the last one, while repeated device fields add up: "device=0,device=1"
          // gives two IDs. "device=0,1" is rejected, because "1" has no '='.
          for (String field : argument.split(",")) {
            String[] kv = field.split("=", 2);
            if (kv.length != 2) throw new IllegalOptionException(getOption(), argument);
            switch (kv[0].trim()) {
              case "count" -> request.withCount(kv[1].equals("all") ? -1 : Integer.parseInt(kv[1]));
              case "device" -> deviceIds.add(kv[1]);
              case "driver" -> request.withDriver(kv[1]);
              case "capabilities" -> capabilities.add(kv[1]);
              default -> throw new IllegalOptionException(getOption(), argument);
            }
          }
        }
      }
      catch (NumberFormatException e) {
        throw new IllegalOptionException(getOption(), argument, e);
      }
      // Device IDs are set on the request only when at least one device field appeared.
      if (!deviceIds.isEmpty()) request.withDeviceIds(deviceIds);
      handleDeviceRequest(request.withCapabilities(List.of(capabilities)));
    }

    /**
     * Receives the finished request, with the count, driver, device IDs and capabilities resolved
     * as above.
     */
    protected abstract void handleDeviceRequest(DeviceRequest request);
  }

  /** "name[:alias]" links; without an alias the name serves as one. */
  public abstract static class LinkOptionHandler<CMD, L> extends ListHandler<CMD> {
    private final BiConsumer<CMD, List<L>> mySetter;

    protected LinkOptionHandler(Option option, BiConsumer<CMD, List<L>> setter) {
      super(option);
      mySetter = setter;
    }

    @Override
    public void handleValueList(String[] values) {
      List<L> links = new ArrayList<>();
      for (String value : values) {
        // Examples: "db" gives name db with alias db, and "db:data" gives alias data. "db:", ":x"
        // and "a:b:c" are rejected.
        String[] parts = value.split(":", -1);
        if (parts.length > 2 || parts[0].isEmpty() || parts.length == 2 && parts[1].isEmpty()) {
          throw new IllegalOptionException(getOption(), value);
        }
        links.add(createLink(parts[0], parts.length == 2 ? parts[1] : parts[0]));
      }
      // As with mounts, all links are parsed before the setter runs, so one bad value leaves the
      // command untouched.
      mySetter.accept(getCmd(), links);
    }

    /**
     * Turns a checked name and alias into the subclass's link type L. Both arguments are non-empty
     * by the time this is called.
     */
    protected abstract L createLink(String name, String alias);
  }
}
