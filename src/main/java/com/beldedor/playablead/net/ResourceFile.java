package com.beldedor.playablead.net;

import java.io.File;

/**
 * A downloaded resource zip, and the hash name of the folder it belongs in.
 */
public class ResourceFile {

    public String hashName;
    public File file;
}
