// Stand-in for the box vendor's Wi-Fi provisioning library (not served): the provisioning channel.
package com.winnermicro.smartconfig;

public enum ConfigType {
    UDP
}
