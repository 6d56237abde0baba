/*
 * Records and reports usage metrics (reloads, remote syncs, startups, deploy times, heap and
 * memory sizes, reloadable class counts) as per-day and all-time counters in a
 * StatisticsRepository, using day ids supplied by StatisticsTime. Write methods increment or set
 * fields and then commit through flush, while read methods either sum a daily field over a window
 * of days or return a common field. Listeners registered in initStatsListeners feed collector
 * events into the repository and into an in-memory per-module map, and that map is shared with
 * reporting under this object's monitor. getDailyStatistics returns DailyImpl views that read the
 * repository lazily, one for each day that has stored data.
 */
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.File;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesFactory;
import org.zeroturnaround.javarebel.reporting.stats.DebuggerStatsListener;
import org.zeroturnaround.javarebel.reporting.stats.JVMLanguageStatsListener;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatistics;
import org.zeroturnaround.javarebel.reporting.stats.SpringStatsListener;
import org.zeroturnaround.javarebel.reporting.stats.UsedContainerManager;
import org.zeroturnaround.javarebel.reporting.stats.repository.CommonFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.DailyFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsTime;

public class RepositoryMetricsStatistics implements MetricsStatistics
{
  /**
   * Read once when the class loads. When true, getDailyStatistics also includes the day that
   * contains untilDate.
   */
  private final static boolean METRICS_TEST_HACK = RebelConf.getBooleanOrDefault("rebel.test.metrics", false);
  private final static Logger log = LoggerFactory.getLogger("Core-Stat");
  /**
   * Window used when no since date is given: with current day 100, reporting starts at day 93.
   */
  private final static int MAX_REPORTED_DAYS = 7;
  /**
   * Pattern shared by the parsing in getDailyStatistics and the formatting in Daily.getDate.
   */
  private final static String DATE_FORMAT = "yyyy-MM-dd";

  private final StatisticsRepository repository;
  /**
   * Per-module counters held only in memory. Entries are added only through the synchronized
   * getModuleInfo, and the null key collects server startups recorded by
   * ServerStartedStatsListener.
   */
  private final Map<String, ModuleInfo> moduleInfos = new HashMap<String, ModuleInfo>();
  private final UsedContainerManager usedContainerManager;
  private final Preferences prefs;
  /**
   * Kept in a field, unlike most listeners, so that updateAppInfo reaches the same instance that
   * initStatsListeners registers.
   */
  private final AppSizeStatsListener appSizeStatsListener = new AppSizeStatsListener();
  private final StatisticsTime time;

  public RepositoryMetricsStatistics(File baseDir, StatisticsRepository repository, StatisticsTime time)
  {
    this.repository = repository;
    // These preferences are shared with the container manager and the debugger, Spring and JVM
    // language listeners.
    this.prefs = PreferencesFactory.getInstance(baseDir);
    this.usedContainerManager = new UsedContainerManager(prefs);
    this.time = time;
  }



  // CORE STATS
  @Override
  public float getRedeployLengthInSeconds()
  {
    // Returns the same configured value as getTurnaroundTime, widened to float.
    return RebelConf.turnaroundTime();
  }

  @Override
  public int getRedeployCountLast30Days()
  {
    return getRedeployCountLastNDays(30);
  }

  @Override
  public int getRedeployCountLast365Days()
  {
    return getRedeployCountLastNDays(365);
  }

  /**
   * Sums RELOAD_COUNT over n days ending with today, inclusive, so n=3 on day 100 reads days 100,
   * 99 and 98. Days without data count as 0, and n=0 returns 0.
   */
  private int getRedeployCountLastNDays(int n)
  {
    int redeployCount = 0;

    long currentDay = time.getCurrentDayId();
    for (int i = 0; i < n; i++)
    {
      redeployCount += repository.getDailyField(currentDay - i, DailyFieldId.RELOAD_COUNT, 0);
    }

    return redeployCount;
  }

  @Override
  public int getRemoteSyncCountLast30Days()
  {
    return getRemoteSyncCountLastNDays(30);
  }

  @Override
  public int getRemoteSyncCountLast365Days()
  {
    return getRemoteSyncCountLastNDays(365);
  }

  /**
   * Same summing scheme as getRedeployCountLastNDays, applied to REMOTE_SYNC_COUNT.
   */
  private int getRemoteSyncCountLastNDays(int n)
  {
    int remoteSyncCount = 0;

    long currentDay = time.getCurrentDayId();
    for (int i = 0; i < n; i++)
    {
      remoteSyncCount += repository.getDailyField(currentDay - i, DailyFieldId.REMOTE_SYNC_COUNT, 0);
    }

    return remoteSyncCount;
  }

  @Override
  public void writeStartup(boolean isLegacy)
  {
    repository.incrementDailyField(time.getCurrentDayId(), DailyFieldId.STARTUP_COUNT, 1);

    // Converted to MB and merged with the value already stored for today, so a later run with a
    // smaller heap never lowers the day's maximum.
    long maxHeapSize = Runtime.getRuntime().maxMemory() / 1024 / 1024;
    maxHeapSize = Math.max(maxHeapSize, repository.getDailyField(time.getCurrentDayId(), DailyFieldId.MAX_HEAP_SIZE, 0));

    repository.setDailyField(time.getCurrentDayId(), DailyFieldId.MAX_HEAP_SIZE, maxHeapSize);

    flush();
  }

  @Override
  public long getLastRedeployTime()
  {
    return repository.getCommonField(CommonFieldId.LAST_REDEPLOY_TIMESTAMP);
  }

  @Override
  public int getHistoryLengthInDays()
  {
    long millisInDay = 24 * 60 * 60 * 1_000;
    // Both end days are counted: timestamps 36 hours apart give 1 + 1 = 2 days, and two zero
    // timestamps give 1.
    long lengthInMillis = getLastRedeployTime() - getFirstSavedRedeploy();
    return (int) (lengthInMillis / millisInDay) + 1;
  }

  @Override
  public long getFirstSavedRedeploy()
  {
    return repository.getCommonField(CommonFieldId.FIRST_REDEPLOY_TIMESTAMP);
  }

  @Override
  public int getTurnaroundTime()
  {
    return RebelConf.turnaroundTime();
  }

  @Override
  public long getTotalRedeployCount(long beforeTimestamp)
  {
    long currentDay = time.getCurrentDayId();
    long requestedDay = time.getDayIdFromUTCTime(beforeTimestamp);
    // Days after the requested one are subtracted from the all-time total, giving the total up to
    // the end of that day. For example, today is 100 and the timestamp falls on day 97, so skip is
    // 3 and days 100, 99 and 98 are removed.
    int skipNdays = (int) (currentDay - requestedDay);
    if (skipNdays < 0)
    {
      // A future timestamp yields a negative skip, which is clamped so that the full total is
      // returned.
      skipNdays = 0;
    }

    return repository.getCommonField(CommonFieldId.TOTAL_RELOAD_COUNT) - this.getRedeployCountLastNDays(skipNdays);
  }

  @Override
  public long getTotalRemoteSyncCount(long beforeTimestamp)
  {
    long currentDay = time.getCurrentDayId();
    long requestedDay = time.getDayIdFromUTCTime(beforeTimestamp);
    // Same clamping and subtraction as getTotalRedeployCount, applied to remote syncs.
    int skipNdays = (int) (currentDay - requestedDay);
    if (skipNdays < 0)
    {
      skipNdays = 0;
    }

    return repository.getCommonField(CommonFieldId.TOTAL_RESYNC_COUNT) - this.getRemoteSyncCountLastNDays(skipNdays);
  }

  @Override
  public long getRedeployCountThisHeartbeatInterval()
  {
    return repository.getCommonField(CommonFieldId.RELOAD_COUNT_SINCEHEARTBEAT);
  }

  @Override
  public void writeHeartbeat()
  {
    // Zeroes the counter that writeReload increments, so the next interval starts from zero.
    repository.setCommonField(CommonFieldId.RELOAD_COUNT_SINCEHEARTBEAT, 0);
    this.flush();
  }





  // DEVELOPMENT STATS

  @Override
  public void writeReload(String[] modules, boolean isGriffin)
  {
    // A null array still counts as a reload, but leaves TRACKED_RELOAD_COUNT and the module map
    // untouched.
    if (modules != null)
    {
      for (String module : modules)
      {
        getModuleInfo(module).addReload();
      }

      // Adds the array length, so a module listed twice is counted twice.
      repository.incrementDailyField(time.getCurrentDayId(), DailyFieldId.TRACKED_RELOAD_COUNT, modules.length);
    }

    repository.incrementDailyField(time.getCurrentDayId(), DailyFieldId.RELOAD_COUNT, 1);
    repository.incrementCommonField(CommonFieldId.RELOAD_COUNT_SINCEHEARTBEAT, 1);
    repository.incrementCommonField(CommonFieldId.TOTAL_RELOAD_COUNT, 1);
    repository.setCommonField(CommonFieldId.LAST_REDEPLOY_TIMESTAMP, time.getCurrentTimestamp());

    // A value of 0 means unset, so only the first reload ever stores its time;
    // getHistoryLengthInDays measures from it.
    long firstRedeploy = repository.getCommonField(CommonFieldId.FIRST_REDEPLOY_TIMESTAMP);
    if (firstRedeploy == 0)
    {
      repository.setCommonField(CommonFieldId.FIRST_REDEPLOY_TIMESTAMP, time.getCurrentTimestamp());
    }

    this.flush();
  }

  @Override
  public void writeRemoteSync()
  {
    // Follows writeReload's bookkeeping, without a since-heartbeat counter or a first-time stamp.
    repository.incrementCommonField(CommonFieldId.TOTAL_RESYNC_COUNT, 1);
    repository.incrementDailyField(time.getCurrentDayId(), DailyFieldId.REMOTE_SYNC_COUNT, 1);
    repository.setCommonField(CommonFieldId.LAST_REMOTE_SYNC_TIMESTAMP, time.getCurrentTimestamp());

    this.flush();
  }



  // OTHER

  @Override
  public void updateAppInfo()
  {
    appSizeStatsListener.updateAppInfo();
  }

  @Override
  public void clearUsedContainers()
  {
    usedContainerManager.clearUsedContainers();
  }

  @Override
  public String[][] getUsedContainers()
  {
    return usedContainerManager.getUsedContainers();
  }



  // REPORTING

  @Override
  public long getTimeToReadRedeployStats()
  {
    return repository.getLoadTimeInMillis();
  }

  @Override
  public List<Daily> getDailyStatistics(String sinceDateExcluding, long untilDate)
  {
    long currentDay = time.getCurrentDayId();
    long startDay = 0;

    if (sinceDateExcluding == null)
    {
      startDay = currentDay - MAX_REPORTED_DAYS;
    } else {

      try
      {
        // The since date is exclusive, so reporting starts on the day after it. An unparseable
        // date yields an empty list instead of an exception.
        startDay = time.getDayIdFromUTCTime(getDateFormat().parse(sinceDateExcluding).getTime());
        startDay += 1;
      } catch (ParseException pe) {
        return Collections.emptyList();
      }

    }

    // The end is exclusive, so the day containing untilDate is left out unless the test flag is
    // set.
    long endDay = time.getDayIdFromUTCTime(untilDate);

    if (METRICS_TEST_HACK)
    {
      endDay += 1;
    }

    ArrayList<MetricsStatistics.Daily> result = new ArrayList<>();
    for (long i = startDay; i < endDay; i += 1)
    {
      // Days with no stored info are skipped, so the list can have gaps.
      if (repository.isDailyInfoExists(i))
      {
        result.add(new DailyImpl(i));
      }
    }

    return result;
  }



  // INTERNAL UTILS

  @Override
  public void initStatsListeners()
  {
    // Every listener registers with the same collector singleton, and each type string decides
    // which events reach it.
    StatisticsCollectorFactory.getInstance().addItemAddedListener(new PropertyStatsListener());
    StatisticsCollectorFactory.getInstance().addItemAddedListener(new ServerStartedStatsListener());
    StatisticsCollectorFactory.getInstance().addItemAddedListener(new ModuleDeployStatsListener());
    StatisticsCollectorFactory.getInstance().addItemAddedListener(appSizeStatsListener);
    StatisticsCollectorFactory.getInstance().addItemAddedListener(usedContainerManager.createListener());
    StatisticsCollectorFactory.getInstance().addItemAddedListener(new DebuggerStatsListener(prefs));
    StatisticsCollectorFactory.getInstance().addItemAddedListener(new SpringStatsListener(prefs));
    StatisticsCollectorFactory.getInstance().addItemAddedListener(new JVMLanguageStatsListener(prefs));
  }

  /**
   * Creates entries lazily. Synchronization keeps concurrent listener calls from losing entries
   * and pairs with the copy taken in getDevelopmentPattern.
   */
  private synchronized ModuleInfo getModuleInfo(String name)
  {
    ModuleInfo mo = moduleInfos.get(name);

    if (mo != null)
    {
      return mo;
    }
    else
    {
      mo = new ModuleInfo();
      moduleInfos.put(name, mo);
      return mo;
    }
  }

  private void flush()
  {
    // Repository changes are committed only through this method.
    repository.commit();
  }

  DateFormat getDateFormat() {
    // a new instance per call, as SimpleDateFormat is not thread-safe
    return new SimpleDateFormat(DATE_FORMAT, Locale.US);
  }

  /**
   * Holds only a day id, and every getter reads the repository on each call, so values reflect
   * writes made after the list was built.
   */
  private class DailyImpl implements MetricsStatistics.Daily
  {
    private final long dayId;

    DailyImpl(long daysSinceEpoch)
    {
      this.dayId = daysSinceEpoch;
    }

    @Override
    public int getStat(DailyStatType dailyStatType)
    {
      if (dailyStatType == MetricsStatistics.DailyStatType.STARTUP) {
        return this.getStat(DailyFieldId.STARTUP_COUNT);
      }
      else if (dailyStatType == DailyStatType.RELOAD) {
        return this.getStat(DailyFieldId.RELOAD_COUNT);
      }
      else if (dailyStatType == DailyStatType.RELOADABLE_CLASSES) {
        return this.getStat(DailyFieldId.RELOADABLE_CLASSES_COUNT);
      }
      else if (dailyStatType == DailyStatType.MAX_HEAP_SIZE) {
        return this.getStat(DailyFieldId.MAX_HEAP_SIZE);
      }
      else if (dailyStatType == DailyStatType.MAX_MEMORY_USED) {
        return this.getStat(DailyFieldId.MAX_MEMORY_USED);
      }
      else {
        // Any DailyStatType constant not mapped above ends up here.
        throw new RuntimeException("Unknown DailyStatType constant: "+dailyStatType);
      }
    }

    private int getStat(DailyFieldId field)
    {
      // Stored values are longs and are narrowed to int here.
      return (int) RepositoryMetricsStatistics.this.repository.getDailyField(dayId, field, 0);
    }

    @Override
    public Map<String, String> getProperties()
    {
      return repository.getDailyProperties(dayId);
    }

    @Override
    public String getDate()
    {
      // The day id is turned back into UTC milliseconds and then formatted in the yyyy-MM-dd
      // pattern.
      return getDateFormat().format(new Date(time.getUTCTimeFromDayId(dayId)));
    }

    @Override
    public int getStartupCount()
    {
      return getStat(DailyFieldId.STARTUP_COUNT);
    }

    @Override
    public String getDevelopmentPattern()
    {
      // The result comes from the in-memory module map, not from dayId, so every DailyImpl gives
      // the same answer.
      Iterator<Map.Entry<String, ModuleInfo>> it;
      synchronized (RepositoryMetricsStatistics.this)
      {
        // a copy, taken under the lock with which getModuleInfo adds modules from the listeners
        it = new HashMap<String, ModuleInfo>(moduleInfos).entrySet().iterator();
      }
      int maxDeploy = 0;
      int numRestart = 0;

      while (it.hasNext())
      {
        Map.Entry<String, ModuleInfo> pair = it.next();

        // Remember server startup.
        if (pair.getKey() == null)
        {
          // The null key holds the count of server startups, not of a module.
          numRestart = pair.getValue().loadCount;
          continue;
        }

        if (pair.getValue().loadCount > maxDeploy)
        {
          maxDeploy = pair.getValue().loadCount;
        }
      }

      // at least as many server restarts as deploys of any single module => restarting
      return numRestart >= maxDeploy ? "restarting" : "redeploying";
    }

    @Override
    public int getAverageTimeByDeploy()
    {
      // The daily total deploy time in milliseconds is divided by the deploy count and rounded up
      // to whole seconds.
      long deployTime = getStat(DailyFieldId.TOTAL_DEPLOY_TIME);
      int deployCount = getStat(DailyFieldId.DEPLOY_COUNT);
      return getAverageCeilValueInSeconds(deployTime, deployCount);
    }

    @Override
    public int getAverageTimeByStart()
    {
      long startupTime = getStat(DailyFieldId.TOTAL_STARTUP_TIME);
      int startupCount = getStat(DailyFieldId.TRACKED_STARTUP_COUNT);
      return getAverageCeilValueInSeconds(startupTime, startupCount);
    }

    private int getAverageCeilValueInSeconds(long millis, int count)
    {
      if (count == 0)
      {
        return 0;
      }

      // Division is done in double and then rounded up: 2500 ms over 2 events is 1.25 s, which
      // becomes 2. A zero count returns 0 above.
      return (int) Math.ceil(((double) millis) / count / 1000);
    }

    @Override
    public int getAverageTimeSavedByDeploy()
    {
      // Estimated seconds saved is the average deploy time multiplied by that day's reloads, for
      // example 2 × 10 = 20.
      return getAverageTimeByDeploy() * getStat(DailyFieldId.RELOAD_COUNT);
    }

    @Override
    public int getAverageTimeSavedByStart()
    {
      // Same estimate as getAverageTimeSavedByDeploy, but based on the average startup time.
      return getAverageTimeByStart() * getStat(DailyFieldId.RELOAD_COUNT);
    }

  }

  /**
   * Fields are package-visible and are changed by the listeners and writeReload outside the map's
   * lock.
   */
  static final class ModuleInfo
  {
    long loadTime = 0;
    int loadCount = 0;
    int reloadCount = 0;
    boolean hasRebelXml = false;

    void addLoadtime(boolean hasRebelXml, long time)
    {
      this.loadTime += time;
      this.loadCount++;
      // Overwritten on each load, so it reflects the most recent one.
      this.hasRebelXml = hasRebelXml;
    }

    void addReload()
    {
      this.reloadCount++;
    }

    int getAverageLoadTime()
    {
      if (this.loadCount == 0)
      {
        return 0;
      }

      // Integer division truncates, so 2500 ms over 2 loads gives 1250.
      return ((int) this.loadTime) / this.loadCount;
    }

    @Override
    public String toString()
    {
      // Format is "flag time / count * reloads", for example "true 2500 / 2 * 7".
      return this.hasRebelXml + " " + this.loadTime + " / " + this.loadCount + " * " + this.reloadCount;
    }
  }

  private class PropertyStatsListener implements StatisticsCollector.ItemAddedListener
  {
    @Override
    public void itemAdded(String key, String value)
    {
      // Colons in both key and value are replaced with underscores before storing.
      key = key.replace(':', '_');
      value = value.replace(':', '_');

      // The property is put into the map returned by the repository and then committed; no setter
      // is called.
      Map<String, String> dailyProperties = repository.getDailyProperties(time.getCurrentDayId());

      String existingValue = dailyProperties.get(key);
      // Writing and committing happen only for a new key or a changed value, so repeated identical
      // events do not commit again.
      if (existingValue == null || !value.equals(existingValue))
      {
        dailyProperties.put(key, value);

        RepositoryMetricsStatistics.this.flush();
      }
    }

    @Override
    public String getType()
    {
      return "property";
    }
  }

  private class ServerStartedStatsListener implements StatisticsCollector.ItemAddedListener
  {
    /**
     * Set when initStatsListeners builds this listener, so the startup duration runs from
     * registration until the server-started event arrives.
     */
    private final long startupTime = System.currentTimeMillis();

    @Override
    public void itemAdded(String key, String value)
    {
      long startupDuration = System.currentTimeMillis() - this.startupTime;
      long currentDay = time.getCurrentDayId();

      repository.incrementDailyField(currentDay, DailyFieldId.TRACKED_STARTUP_COUNT, 1);
      repository.incrementDailyField(currentDay, DailyFieldId.TOTAL_STARTUP_TIME, startupDuration);

      // Counts a startup under the null key that getDevelopmentPattern reads as restarts.
      getModuleInfo(null).addLoadtime(false, startupDuration);

      RepositoryMetricsStatistics.this.flush();
    }

    @Override
    public String getType()
    {
      return "server";
    }
  }

  private class ModuleDeployStatsListener implements StatisticsCollector.ItemAddedListener
  {
    @Override
    public void itemAdded(String key, String value)
    {
      // The value must look like "flag:millis". A missing second part or a non-numeric one throws.
      // "true:0" becomes 1 ms with the flag true.
      String[] split = value.split(":");
      // support only hasconfig:realtime format
      long deployDuration = Math.max(Long.parseLong(split[1]), 1);
      long currentDay = time.getCurrentDayId();

      repository.incrementDailyField(currentDay, DailyFieldId.DEPLOY_COUNT, 1);
      repository.incrementDailyField(currentDay, DailyFieldId.TOTAL_DEPLOY_TIME, deployDuration);

      // The module key gets the same colon replacement as properties.
      ModuleInfo moduleInfo = getModuleInfo(key.replace(':', '_'));
      // The first load of a module in this process is also added to the day's startup time.
      if (moduleInfo.loadCount == 0)
      {
        // first deploy of the module
        repository.incrementDailyField(currentDay, DailyFieldId.TOTAL_STARTUP_TIME, deployDuration);
      }
      moduleInfo.addLoadtime("true".equals(split[0]), deployDuration);

      RepositoryMetricsStatistics.this.flush();
    }

    @Override
    public String getType()
    {
      return "module";
    }
  }

  private class AppSizeStatsListener implements StatisticsCollector.ItemAddedListener
  {
    /**
     * Count of reloadable-class events and the time of the latest one, both held in memory until
     * updateAppInfo saves them.
     */
    private long reloadableClasses;
    private long reloadableClassesTimestamp;
    private long lastAppSizeSavedTimestamp;
    private long startupTime = System.currentTimeMillis();

    @Override
    public void itemAdded(String key, String value)
    {
      // Each event counts as one reloadable class.
      reloadableClasses++;
      reloadableClassesTimestamp = System.currentTimeMillis();
    }

    void updateAppInfo()
    {
      long now = time.getCurrentTimestamp();
      long currentDay = time.getCurrentDayId();

      // Skipped for the first 5 minutes (300,000 ms) after startup, unless a check has already
      // passed once.
      if (lastAppSizeSavedTimestamp > 0 || startupTime + (5 * 60 * 1000) < now)
      {
        // if app size was checked before or app started more than 5 min ago
        // update max memory used (in MB)
        long maxMemoryUsedMb = (int) (Runtime.getRuntime().totalMemory() / 1024 / 1024);
        // Runtime.totalMemory in MB replaces the stored daily value only when it is larger.
        long prevMemory = repository.getDailyField(currentDay, DailyFieldId.MAX_MEMORY_USED);
        boolean changedStats = false;
        if (maxMemoryUsedMb > prevMemory)
        {
          repository.setDailyField(currentDay, DailyFieldId.MAX_MEMORY_USED, maxMemoryUsedMb);
          changedStats = true;
          log.trace("MetricsStatistics::updateAppInfo persisting stats due to change in maxMemoryUsedMb");
        }

        // The class count is saved only when no class events arrived since the previous check. On
        // the first check the last-saved time is 0, so nothing is saved until a later call.
        if (reloadableClassesTimestamp < lastAppSizeSavedTimestamp)
        {
          // no new reloadable classes since the last check
          long prevReloadableClasses = repository.getDailyField(currentDay, DailyFieldId.RELOADABLE_CLASSES_COUNT);
          if (reloadableClasses > prevReloadableClasses)
          {
            repository.setDailyField(currentDay, DailyFieldId.RELOADABLE_CLASSES_COUNT, reloadableClasses);
            changedStats = true;
            log.trace("MetricsStatistics::updateAppInfo persisting stats due to change in # of reloadableClasses");
          }
        }

        // Updated on every passing check, which allows the next call to save a settled class
        // count.
        lastAppSizeSavedTimestamp = now;

        // The repository is committed only if memory or class count changed.
        if (changedStats)
        {
          RepositoryMetricsStatistics.this.flush();
        }
      }
    }

    @Override
    public String getType()
    {
      return "app-size";
    }
  }
}
