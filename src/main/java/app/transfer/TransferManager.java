/*
 * Exposes a NetworkManager engine through methods that each forward to one engine call and return
 * its HashMap result as is. Overloads without an id pass the fixed defaultId of -1 on to the
 * id-taking variant. Every getDefaultX method with a suffix reaches its fetch call through a
 * differently named by-id method: getDefaultStatus goes through getCountById to fetchParams, and
 * getDefaultPath through getTotalById to fetchData. The static init hands the Application to
 * NetworkManager apart from any instance's engine.
 */
package app.transfer;

import android.app.Application;

import java.io.File;
import java.util.HashMap;

import app.wifi.NetworkManager;

public class TransferManager {
    public static void init(Application application) {
        NetworkManager.init(application);
    }
    /**
     * Created with each instance, and every method below forwards to it.
     */
    private NetworkManager engine = new NetworkManager();

    /**
     * Never reassigned in this class, so every id-less overload passes -1 as the id.
     */
    private int defaultId = -1;

    public HashMap<String,Object> getByName(String name) {
        return getByNameAndId(name, defaultId);
    }
    public HashMap<String,Object> getByNameAndId(String name, int id) {
        return engine.queryInfo(name, id);
    }
    /**
     * Returns fetchResult for id -1 by way of getStatusById.
     */
    public HashMap<String,Object> getDefault() {
        return getStatusById(defaultId);
    }
    public HashMap<String,Object> getByNameAndKey(String name, String key) {
        return getByNameAndKeyAndId(name, key, defaultId);
    }
    public HashMap<String,Object> getByNameAndKeyAndId(String name, String key, int id) {
        return engine.queryParamPair(name, key, id);
    }
    public HashMap<String,Object> getByNameFlag(String name, boolean mode) {
        return getByNameFlagAndId(name, mode, defaultId);
    }
    /**
     * Goes through upload with null data, so connect receives only the key, mode and id.
     */
    public HashMap<String,Object> getByNameFlagAndId(String name, boolean mode, int id) {
        return upload(name, null, mode, id);
    }
    public HashMap<String,Object> getStatusById(int id) {
        return engine.fetchResult(id);
    }
    /**
     * Returns the fetchParams result for id -1, the same call getCountById(-1) makes.
     */
    public HashMap<String,Object> getDefaultStatus() {
        return getCountById(defaultId);
    }
    public HashMap<String,Object> getStatusByNameAndId(String name, int id) {
        return engine.queryValue(name, id);
    }

    public HashMap<String,Object> getStatusByName(String name) {
        return getStatusByNameAndId(name, defaultId);
    }
    public HashMap<String, Object> getStatusByNameAndKey(String name, String key) {
        return getStatusByNameAndKeyAndId(name, key, defaultId);
    }
    public HashMap<String, Object> getStatusByNameAndKeyAndId(String name, String key, int id) {
        return engine.queryPair(name, key, id);
    }
    public HashMap<String, Object> upload(String key, byte[] data, boolean mode, int id) {
        return engine.connect(key, data, mode, id);
    }
    public void setFlagByName(String name, boolean mode) {
        setFlagByNameAndId(name, mode, defaultId);
    }
    public void setFlagByNameAndId(String name, boolean mode, int id) {
        engine.setOption(name, mode, id);
    }
    public HashMap<String,Object> getCountById(int id) {
        return engine.fetchParams(id);
    }
    /**
     * Resolves to fetchStatus(-1) through getSizeById.
     */
    public HashMap<String,Object> getDefaultCount() {
        return getSizeById(defaultId);
    }
    public HashMap<String,Object> getCountByNameAndId(String name, int id) {
        return engine.queryParam(name, id);
    }
    public HashMap<String,Object> getCountByName(String name) {
        return getCountByNameAndId(name, defaultId);
    }
    public HashMap<String,Object> getSizeById(int id) {
        return engine.fetchStatus(id);
    }
    /**
     * Resolves to fetchConfig(-1) through getProgressById.
     */
    public HashMap<String,Object> getDefaultSize() {
        return getProgressById(defaultId);
    }
    public HashMap<String,Object> getSizeByNameAndId(String name, int id) {
        return engine.queryStatus(name, id);
    }
    public HashMap<String,Object> getSizeByName(String name) {
        return getSizeByNameAndId(name, defaultId);
    }
    public HashMap<String,Object> getProgressById(int id) {
        return engine.fetchConfig(id);
    }
    /**
     * Resolves to fetchMode(-1) through getStateById.
     */
    public HashMap<String,Object> getDefaultProgress() {
        return getStateById(defaultId);
    }
    public HashMap<String,Object> getProgressByNameAndId(String name, int id) {
        return engine.queryData(name, id);
    }
    public HashMap<String,Object> getStateById(int id) {
        return engine.fetchMode(id);
    }
    /**
     * Resolves to fetchChannel(-1) through getErrorById.
     */
    public HashMap<String,Object> getDefaultState() {
        return getErrorById(defaultId);
    }
    public void stopTask(int id) {
        engine.resetLevel(id);
    }
    /**
     * Reads queryData(name, -1) by way of getProgressByNameAndId.
     */
    public HashMap<String,Object> getStateByName(String name) {
        return getProgressByNameAndId(name, defaultId);
    }
    /**
     * Takes no id, unlike the other name-based methods, and passes the integer state straight to
     * setConfig.
     */
    public void setStateByName(String name, int state) {
        engine.setConfig(name, state);
    }
    public HashMap<String,Object> getErrorById(int id) {
        return engine.fetchChannel(id);
    }
    /**
     * Resolves to fetchDevice(-1) through getSpeedById.
     */
    public HashMap<String,Object> getDefaultError() {
        return getSpeedById(defaultId);
    }
    public HashMap<String,Object> getSpeedById(int id) {
        return engine.fetchDevice(id);
    }
    public HashMap<String,Object> getDefaultSpeed() {
        return getPathById(defaultId);
    }
    public HashMap<String,Object> getPathById(int id) {
        return engine.fetchInfo(id);
    }

    public HashMap<String,Object> getDefaultPath() {
        return getTotalById(defaultId);
    }
    public HashMap<String,Object> getTotalById(int id) {
        return engine.fetchData(id);
    }
    /**
     * Resolves to fetchLevel(-1) through getHeaderById.
     */
    public HashMap<String,Object> getDefaultTotal() {
        return getHeaderById(defaultId);
    }
    public HashMap<String,Object> getHeaderById(int id) {
        return engine.fetchLevel(id);
    }
    public HashMap<String,Object> getDefaultHeader() {
        return getMetaById(defaultId);
    }
    public HashMap<String,Object> getMetaById(int id) {
        return engine.fetchNetwork(id);
    }
    public HashMap<String,Object> getDefaultMeta() {
        return getTaskById(defaultId);
    }
    public HashMap<String,Object> getTaskById(int id) {
        return engine.fetchState(id);
    }
    /**
     * Passes defaultId, -1, as the state value to setConfig for this name.
     */
    public void clearByName(String name) {
        setStateByName(name, defaultId);
    }
    public boolean isNameActive(String name) {
        return engine.isSupported(name);
    }
    public void addListener(FileTransferHandler listener) {
        engine.setListener(listener);
    }
    /**
     * Reaches sendFile with id -1; only the downloadWithFlag variants reach sendFileWithFlag.
     */
    public void download(Object src, File des, String hint, boolean shouldUnzip, int priority) {
        downloadWithTaskId(src, des, hint, shouldUnzip, priority, defaultId);
    }
    public void downloadWithFlag(Object src, File des, String hint, boolean shouldUnzip, int priority, boolean shouldCheckFlag) {
        downloadWithFlagAndId(src, des, hint, shouldUnzip, priority, shouldCheckFlag, defaultId);
    }
    public void downloadWithFlagAndId(Object src, File des, String hint, boolean shouldUnzip, int priority, boolean shouldCheckFlag, int id) {
        engine.sendFileWithFlag(src, des, hint, shouldUnzip, priority, shouldCheckFlag, id);
    }
    public void downloadWithTaskId(Object src, File des, String hint, boolean shouldUnzip, int priority, int id) {
        engine.sendFile(src, des, hint, shouldUnzip, priority, id);
    }
}
