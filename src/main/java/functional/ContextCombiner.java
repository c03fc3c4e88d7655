package functional;

/**
 * One step of a context fold: combines the accumulated value with the next element.
 */
public interface ContextCombiner {
    Object combine(Object acc, Object element);
}
