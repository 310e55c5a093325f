/*
 * Tells forEachChild whether to visit the next child or stop.
 */
package unnamed;

public enum VisitResult
{
    CONTINUE,
    STOP
}
