/*
 * Callback applied to each child; its result decides whether iteration continues.
 */
package unnamed;

public interface ChildVisitor<T>
{
    VisitResult apply (T bunchChild);
}
