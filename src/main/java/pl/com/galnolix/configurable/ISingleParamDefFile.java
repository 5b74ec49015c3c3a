/*
 * Parameter definition that adds a file flag and a file name.
 */
package pl.com.galnolix.configurable;

public interface ISingleParamDefFile extends ISingleParamDef {

    boolean isFile();

    String getFileName();

}
