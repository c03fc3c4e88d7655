package function;

/**
 * Supplies the return type that a reflected method is expected to have.
 */
public interface ReturnTypeSource {
    Class<?> getReturnType();
}
