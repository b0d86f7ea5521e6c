package io.realm;

import io.realm.annotations.LinkingObjects;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmField;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Part of the Realm stand-in: the objects of one configuration, kept per class in insertion
 * order, and the reflection that maps schema names to model fields.
 */
final class RealmStore {

    final ReentrantLock lock = new ReentrantLock();
    long schemaVersion;
    private final Map<Class<?>, List<RealmObject>> objects = new HashMap<>();

    private static final Map<Class<?>, Map<String, Field>> FIELDS = new HashMap<>();

    RealmStore(long schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    synchronized void reset(long schemaVersion) {
        for (List<RealmObject> list : objects.values()) {
            for (RealmObject object : list) {
                object.deleted = true;
            }
        }
        objects.clear();
        this.schemaVersion = schemaVersion;
    }

    /** A snapshot of the stored objects of a class. */
    @SuppressWarnings("unchecked")
    synchronized <E> List<E> all(Class<E> clazz) {
        List<RealmObject> list = objects.get(clazz);
        return list == null ? new ArrayList<E>() : new ArrayList<>((List<E>) list);
    }

    private void checkWrite() {
        if (!lock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    <E extends RealmObject> E copy(Realm realm, E object, boolean update) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        checkWrite();
        synchronized (this) {
            return copy(realm, object, update, new IdentityHashMap<Object, Object>());
        }
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmObject> E copy(Realm realm, E object, boolean update, IdentityHashMap<Object, Object> done) {
        if (object.isManaged()) {
            return object;
        }
        Object copied = done.get(object);
        if (copied != null) {
            return (E) copied;
        }
        Class<?> clazz = object.getClass();
        Field key = primaryKey(clazz);
        E target = null;
        if (key != null) {
            Object keyValue = get(key, object);
            for (RealmObject stored : all(clazz).toArray(new RealmObject[0])) {
                if (Objects.equals(get(key, stored), keyValue)) {
                    if (!update) {
                        throw new IllegalArgumentException("Primary key value already exists: " + keyValue);
                    }
                    target = (E) stored;
                    break;
                }
            }
        } else if (update) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + clazz);
        }
        boolean created = target == null;
        if (created) {
            // The managed copy is a plain new instance of the model class itself, not a generated
            // proxy as in Realm, so its fields are read and written directly by reflection.
            target = newInstance((Class<E>) clazz);
            target.realm = realm;
        }
        done.put(object, target);
        for (Field field : persisted(clazz)) {
            if (field.isAnnotationPresent(LinkingObjects.class)) {
                continue;
            }
            set(field, target, managedValue(realm, get(field, object), update, done));
        }
        if (created) {
            for (Field field : persisted(clazz)) {
                LinkingObjects backlink = field.getAnnotation(LinkingObjects.class);
                if (backlink != null) {
                    set(field, target, backlinks(realm, field, backlink.value(), target));
                }
            }
            List<RealmObject> list = objects.get(clazz);
            if (list == null) {
                list = new ArrayList<>();
                objects.put(clazz, list);
            }
            list.add(target);
        }
        return target;
    }

    private Object managedValue(Realm realm, Object value, boolean update, IdentityHashMap<Object, Object> done) {
        if (value instanceof RealmObject) {
            return copy(realm, (RealmObject) value, update, done);
        }
        if (value instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object item : (RealmList<?>) value) {
                list.add(managedValue(realm, item, update, done));
            }
            return list;
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmObject> RealmResults<E> backlinks(final Realm realm, Field field, final String linkName,
                                                              final RealmObject owner) {
        final Class<E> source = (Class<E>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
        final Field link = fields(source).get(linkName);
        if (link == null) {
            throw new IllegalStateException("No field " + linkName + " in " + source.getSimpleName());
        }
        return new RealmResults<>(realm, source, new RealmResults.Source<E>() {
            @Override
            public List<E> load() {
                List<E> result = new ArrayList<>();
                for (E item : all(source)) {
                    Object value = get(link, item);
                    if (value == owner || (value instanceof List && ((List<?>) value).contains(owner))) {
                        result.add(item);
                    }
                }
                return result;
            }
        });
    }

    /** Removes an object; links to it become null and lists drop it, as in Realm. */
    void delete(RealmObject object) {
        checkWrite();
        synchronized (this) {
            List<RealmObject> list = objects.get(object.getClass());
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i) == object) {
                        list.remove(i);
                        break;
                    }
                }
            }
            object.deleted = true;
            for (Map.Entry<Class<?>, List<RealmObject>> entry : objects.entrySet()) {
                for (Field field : persisted(entry.getKey())) {
                    if (field.isAnnotationPresent(LinkingObjects.class)) {
                        continue;
                    }
                    for (RealmObject other : entry.getValue()) {
                        Object value = get(field, other);
                        if (value == object) {
                            set(field, other, null);
                        } else if (value instanceof RealmList) {
                            ((RealmList<?>) value).remove(object);
                        }
                    }
                }
            }
        }
    }

    // ----- reflection -----

    /** The persisted fields of a model class, by Java name and by schema name. */
    static synchronized Map<String, Field> fields(Class<?> clazz) {
        Map<String, Field> map = FIELDS.get(clazz);
        if (map == null) {
            map = new LinkedHashMap<>();
            for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()) {
                        continue;
                    }
                    field.setAccessible(true);
                    if (!map.containsKey(field.getName())) {
                        map.put(field.getName(), field);
                    }
                    RealmField schema = field.getAnnotation(RealmField.class);
                    if (schema != null) {
                        map.put(schema.value(), field);
                    }
                }
            }
            FIELDS.put(clazz, map);
        }
        return map;
    }

    static List<Field> persisted(Class<?> clazz) {
        List<Field> list = new ArrayList<>();
        for (Field field : fields(clazz).values()) {
            if (!list.contains(field)) {
                list.add(field);
            }
        }
        return list;
    }

    static Field primaryKey(Class<?> clazz) {
        for (Field field : persisted(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    /** Follows a schema path such as "parentGroup.id"; a null link yields null. */
    static Object path(Object object, String path) {
        Object value = object;
        for (String name : path.split("\\.")) {
            if (value == null) {
                return null;
            }
            Field field = fields(value.getClass()).get(name);
            if (field == null) {
                throw new IllegalArgumentException("Invalid query: field '" + name + "' not found in class '"
                        + value.getClass().getSimpleName() + "'.");
            }
            value = get(field, value);
        }
        return value;
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static <E> E newInstance(Class<E> clazz) {
        try {
            Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("A RealmObject needs a no-argument constructor: " + clazz, e);
        }
    }
}
