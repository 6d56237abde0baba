/*
 * A guide step for statistics that unlocks only once the Activate step is done, and completes by
 * marking itself done in the shared GuideModel singleton. During preference migration it compares
 * the saved values for both steps and may set the Statistics step's initial state to AVAILABLE
 * based on Activate's initial state.
 */
package com.talnolio.jrebel.ide.common.guide.model;

import com.talnolio.jrebel.ide.common.guide.metrics.SetupGuideMessenger;

import java.util.Map;

import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.jrebel.client.logger.Log;

public class StatisticsModelStep extends GuideModelStep {

  private static final Log log = Log.getInstance(StatisticsModelStep.class);

  private final SetupGuideMessenger messenger;

  public StatisticsModelStep(final SetupGuideMessenger messenger) {
    super(GuideModel.Step.STATISTICS, "Statistics", "statistics", true);
    this.messenger = messenger;
  }

  @Override
  void setupListeners(final StepUpdateListener stepUpdateListener) {

  }

  @Override
  StepCompletionTask onDone() {
    return StepCompletionTask.stepsToUnlock();
  }

  @Override
  boolean canBeUnlocked(final Map<GuideModel.Step, GuideModelStep> modelStepMap) {
    final GuideModelStep activateStep = modelStepMap.get(GuideModel.Step.ACTIVATE);
    // Only a DONE Activate step unlocks this one; any other Activate state keeps it locked.
    return activateStep.getState() == GuideModel.StepState.DONE;
  }

  @Override
  public void markCompleted() {
    log.info("Statistics marking as completed");
    GuideModel.getInstance().markDone(getStep());
  }

  @Override
  public void migrateIfNeeded(
      final Map<GuideModel.Step, GuideModelStep> modelSteps,
      final PreferencesSnapshot snapshot,
      final Map<GuideModelStep, GuideModel.StepState> initialStateValues) {
    final GuideModelStep statisticsStep = modelSteps.get(GuideModel.Step.STATISTICS);
    final GuideModelStep activateStep = modelSteps.get(GuideModel.Step.ACTIVATE);
    final Object statisticsState = snapshot.get(statisticsStep.getPrefsName());
    final Object activateState = snapshot.get(activateStep.getPrefsName());
    // Acts only when preferences hold a value for Activate but none for Statistics; otherwise
    // initialStateValues is left untouched.
    if (statisticsState == null && activateState != null) {
      // Reads Activate's already-computed initial state rather than the raw snapshot value, so
      // Activate's entry must be filled in before this runs.
      if (initialStateValues.get(activateStep) == GuideModel.StepState.DONE) {
        initialStateValues.put(statisticsStep, GuideModel.StepState.AVAILABLE);
        log.info("Statistics step state missing, Activate step is done => marking Statistics available");
      } else {
        // Nothing is written here, so Statistics keeps whatever initial state it already has.
        log.info("Statistics step state missing, Activate step is not done => leaving Statistics locked");
      }
    }
  }
}
