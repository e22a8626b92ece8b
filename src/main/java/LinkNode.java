/**
 * Node of a singly linked chain holding an index, a start-end span, a weight and a state; the full
 * constructor sets state to 1.
 */
public final class LinkNode {

    public LinkNode next;
    public int index;
    public int start;
    public int end;
    public int weight;
    public int state;

    public LinkNode(LinkNode next, int index, int start, int end, int weight) {
        this.next = next;
        this.index = index;
        this.start = start;
        this.end = end;
        this.weight = weight;
        this.state = 1;
    }

    public LinkNode() {}
}
