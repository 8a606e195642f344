// Stand-in for Minecraft's SynchedEntityData: an entity's synced values; a change tells the entity at once and is marked for the clients that see it.
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new IdentityHashMap<>();
    private final SyncedDataHolder entity;
    private final Map<Integer, DataItem<?>> items;
    private boolean isDirty;

    private SynchedEntityData(SyncedDataHolder entity, Map<Integer, DataItem<?>> items) {
        this.entity = entity;
        this.items = items;
    }

    /** A new accessor id for a class, after those of its superclasses. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        int id = NEXT_ID.containsKey(owner) ? NEXT_ID.get(owner) : firstIdFor(owner.getSuperclass());
        NEXT_ID.put(owner, id + 1);
        return serializer.createAccessor(id);
    }

    private static int firstIdFor(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            if (NEXT_ID.containsKey(c)) {
                return NEXT_ID.get(c);
            }
        }
        return 0;
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> item(EntityDataAccessor<T> key) {
        DataItem<?> item = items.get(key.id());
        if (item == null) {
            throw new IllegalArgumentException("Unknown data accessor " + key.id());
        }
        return (DataItem<T>) item;
    }

    public <T> T get(EntityDataAccessor<T> key) {
        return item(key).value;
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        set(key, value, false);
    }

    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        DataItem<T> item = item(key);
        if (force || !Objects.equals(item.value, value)) {
            item.value = value;
            entity.onSyncedDataUpdated(key);
            item.dirty = true;
            isDirty = true;
        }
    }

    public boolean isDirty() {
        return isDirty;
    }

    /** The values changed since last asked, copied for the clients; null when none. */
    public List<DataValue<?>> packDirty() {
        if (!isDirty) {
            return null;
        }
        isDirty = false;
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> item : items.values()) {
            if (item.dirty) {
                item.dirty = false;
                out.add(item.value());
            }
        }
        return out;
    }

    /** The values that differ from those the entity was made with, copied for a client that starts to see it; null when none. */
    public List<DataValue<?>> getNonDefaultValues() {
        List<DataValue<?>> out = new ArrayList<>();
        for (DataItem<?> item : items.values()) {
            if (!Objects.equals(item.value, item.initial)) {
                out.add(item.value());
            }
        }
        return out.isEmpty() ? null : out;
    }

    /** On the client: takes the values the server sent, telling the entity of each. */
    @SuppressWarnings("unchecked")
    public void assignValues(List<DataValue<?>> values) {
        for (DataValue<?> v : values) {
            DataItem<Object> item = (DataItem<Object>) items.get(v.id());
            if (item != null) {
                item.value = v.value();
                entity.onSyncedDataUpdated(item.accessor);
            }
        }
    }

    /** The holder of synced values: told of each change. */
    public interface SyncedDataHolder {
        void onSyncedDataUpdated(EntityDataAccessor<?> key);
    }

    /** One synced value as sent: its id, serializer and a copy of the value. */
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
    }

    private static final class DataItem<T> {
        private final EntityDataAccessor<T> accessor;
        private final T initial;
        private T value;
        private boolean dirty;

        private DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initial = value;
            this.value = value;
        }

        private DataValue<T> value() {
            return new DataValue<>(accessor.id(), accessor.serializer(), accessor.serializer().copy(value));
        }
    }

    public static class Builder {
        private final SyncedDataHolder entity;
        private final Map<Integer, DataItem<?>> items = new TreeMap<>();

        public Builder(SyncedDataHolder entity) {
            this.entity = entity;
        }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            items.put(key.id(), new DataItem<>(key, key.serializer().copy(value)));
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(entity, items);
        }
    }
}
