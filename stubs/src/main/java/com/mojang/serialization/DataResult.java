// Stand-in for DataFixerUpper's DataResult: a value or an error.
package com.mojang.serialization;

public final class DataResult<R> {
    private final R result;
    private final String error;

    private DataResult(R result, String error) {
        this.result = result;
        this.error = error;
    }

    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(result, null);
    }

    /**
     * With only success offered here, error always stays null and this never throws in this stub,
     * unlike DataFixerUpper's DataResult, which can also carry an error and then throws from
     * getOrThrow.
     */
    public R getOrThrow() {
        if (error != null) {
            throw new IllegalStateException(error);
        }
        return result;
    }
}
