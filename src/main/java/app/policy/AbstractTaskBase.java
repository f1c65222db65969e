/*
 * Empty abstract base class; declares no fields, methods or behaviour.
 */
package app.policy;

public abstract class AbstractTaskBase {
}
