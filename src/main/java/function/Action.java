package function;

/**
 * A call without arguments that yields a value.
 */
public interface Action {
    Object invoke();
}
