/*
 * Common base of the registration outcomes, SuccessResult and FailureResult, that RegistrationTask
 * hands to the status screen.
 */
package app.work.impl;

public abstract class TaskResult {
}
