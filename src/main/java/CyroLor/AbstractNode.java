/*
 * Defines an empty node type hierarchy: list, branch and plain nodes, left and right branch kinds,
 * and a tree node holding an expression with start and end offsets.
 */
package CyroLor;

public abstract class AbstractNode
{
    public static class ListNode
        extends AbstractNode
    {
    }

    public static class BranchNode
        extends AbstractNode
    {
    }

    public static class PlainNode
        extends AbstractNode
    {
    }

    public static class LeftNode
        extends AbstractNode.BranchNode
    {
    }

    public static class RightNode
        extends AbstractNode.BranchNode
    {
    }

    public static class TreeNode
        extends AbstractNode
    {
        public Expression expression = null;

        public int startOffset = -1;

        public int endOffset = -1;
    }
}
