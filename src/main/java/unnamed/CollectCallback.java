/*
 * Appends every visited child, cast to ContactRequest, to the given list and continues, so
 * loadFromContacts gets all of them.
 */
package unnamed;

import java.util.ArrayList;

final class CollectCallback implements ChildVisitor
{
    private ArrayList results;

    CollectCallback(ArrayList results)
    {
        this.results = results;
    }

    @Override
    public VisitResult apply(Object o)
    {
        ContactRequest req = (ContactRequest) o;
        results.add(req);
        return VisitResult.CONTINUE;
    }
}
