/*
 * Gives JSch a fixed password and no interaction. getPassword returns the stored value, the
 * passphrase is always null, and every prompt method answers false, so no question is ever shown
 * to a user.
 */
package com.prirorio.checks

import com.jcraft.jsch.UserInfo
import org.apache.log4j.Logger
import org.apache.log4j.Priority

class SshUserInfo implements UserInfo {

    /**
     * Set through the constructor or setPassword and returned unchanged; stays null if neither is
     * used.
     */
    private def password

    private static final transient Logger log = Logger.getLogger('com.prirorio.checks.SshUserInfo')

    SshUserInfo() {
    }

    SshUserInfo(def password){
        this.password = password
    }

    @Override
    String getPassphrase() {
        return null
    }

    @Override
    String getPassword() {
        if (log.isEnabledFor(Priority.DEBUG)) {
            log.debug("SshUserInfo password request")
        }
        return password
    }

    @Override
    boolean promptPassphrase(String s) {
        return false
    }

    @Override
    boolean promptPassword(String s) {
        return false
    }

    @Override
    boolean promptYesNo(String s) {
        return false
    }

    @Override
    void showMessage(String s) {

    }

    void setPassword(def password){
        this.password = password
    }
}
