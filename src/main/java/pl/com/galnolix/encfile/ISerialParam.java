/*
 * Read-only view of one system parameter: name, value, group, protected flag.
 */
package pl.com.galnolix.encfile;

public interface ISerialParam {

    public String getName();
    public String getValue();
    public String getGroup();
    public boolean isProtected();        
}
