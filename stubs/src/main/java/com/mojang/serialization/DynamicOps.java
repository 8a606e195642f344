// Stand-in for DataFixerUpper's DynamicOps: how to build values of one data format.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;

public interface DynamicOps<T> {
    T createFloat(float value);

    T createList(List<T> values);

    T createMap(Map<String, T> entries);
}
