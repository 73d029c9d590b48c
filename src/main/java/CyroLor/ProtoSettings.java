package CyroLor;

class ProtoSettings extends MessageBase {
    /**
     * The getters read fields 0, 1, 2 and 4, and the setters write fields 0, 1, 3, 4 and 5; a
     * setter and a getter with the same name use the same field.
     */
    public long getTimeoutMillis() {
        return readLong(getField(1), 0L);
    }

    public long getRetryCount() {
        return readLong(getField(2), 0L);
    }

    public boolean isEnabled() {
        return readBoolean(getField(0), false);
    }

    public NestedMessage getNested() {
        NestedMessage out = new NestedMessage();
        out.decode(getField(4));
        return out;
    }

    public boolean hasFlag() {
        return hasField(2);
    }

    public void setEnabled(boolean value) {
        setField(encodeBoolean(value), 0);
    }

    public void setTimeoutMillis(long value) {
        setField(encodeLong(value), 1);
    }

    public void setVerbose(boolean value) {
        setField(encodeBoolean(value), 3);
    }

    public void setNested(NestedMessage value) {
        setField(value, 4);
    }

    public void setStrict(boolean value) {
        setField(encodeBoolean(value), 5);
    }

    /**
     * A new message always has field 5 set to true.
     */
    public ProtoSettings() {
        setTag(createTag(21L));
        setTagClass(192);
        setStrict(true);
    }
}
