/*
 * Stand-in for ShareSDK's Platform: the place a share went, here the system share chooser.
 */
package cn.sharesdk.framework;

public class Platform {

    private final String name;

    public Platform(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
