/*
 * Holds a name and a value, both starting and clearing to empty; isComplete needs SettingsUtil to
 * report both as set.
 */
package CyroLor;

/**
 * Holds a name and a value.
 */
public class SessionPair extends BaseRecord {
  private String name = "", value = "";

  public void setName(String name) {
    this.name = name;
  }
  
  public void setValue(String value) {
    this.value = value;
  }
  
  public void clear() {
    name = "";
    value = "";
  }
  
  public boolean isComplete() {
    return (SettingsUtil.isSet(name) && SettingsUtil.isSet(value));
  }
}
