/*
 * Visitor that scans children for one equal to the target contact and sharing its presence object;
 * it stores that child in found and stops the walk.
 */
package unnamed;

final class ChildFinder implements ChildVisitor
{
    Contact found;
    private final Contact target;

    @Override
    public final VisitResult apply (Object o)
    {
        VisitResult visitResult;
        Contact child = (Contact)o;
        if (child.equals (target) && child.presence == target.presence)
        {
            found = child;
            visitResult = VisitResult.STOP;
        }
        else
            visitResult = VisitResult.CONTINUE;
        return visitResult;
    }

    ChildFinder(Contact target)
    {
        this.target = target;
    }
}
