package util.comm;

import java.util.concurrent.ConcurrentLinkedQueue;

/** A queue that one thread fills and another drains. */
public class myQueue<T> extends ConcurrentLinkedQueue<T>
{
}
