/*
 * Scores whether the app is running on an emulator by reading system properties through
 * reflection, querying the sensor, package-manager, camera and network services, and running shell
 * commands whose output it parses. readSysProperty is the single public entry point: it calls each
 * private check in a fixed order, records the number of each suspicious check in the caller's
 * flags list, and folds the checks that return a CheckResult into one verdict. The property checks
 * share getProperty, and the shell-based checks share exec, which relies on
 * getStrFromBufferInputStream to collect the command's output.
 */
package com.valvobex.utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.SizeF;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class CheckEmulatorUtil {

    /**
     * Verdict codes carried by CheckResult: 1 means a check matched an emulator marker, 2 means
     * the data was missing or unusual, and 3 means nothing suspicious was found.
     */
    private static final int RESULT_EMULATOR = 1;
    private static final int RESULT_MAYBE_EMULATOR = 2;
    private static final int RESULT_UNKNOWN = 3;

    /**
     * Pairs a verdict code with the raw value that produced it; the fields are mutable, and
     * readSysProperty rewrites both fields of its own instance in place.
     */
    public static class CheckResult {
        int result;
        String value;

        public CheckResult(int result, String value) {
            this.result = result;
            this.value = value;
        }


        public int getResult() {
            return result;
        }

        public String getValue() {
            return value;
        }

    }

    /**
     * 读取Feature数值
     */
    public static CheckResult readSysProperty(Context context, List<String> flags) {
        // The combined verdict starts as maybe. Any CheckResult check that returns EMULATOR raises
        // it to EMULATOR, and it drops to UNKNOWN at the end only if no flag was recorded.
        CheckResult resultFinal = new CheckResult(RESULT_MAYBE_EMULATOR, "");
        // A null list is replaced by a local one, so flags still count toward the final verdict
        // but the caller never sees them.
        if (flags == null) flags = new ArrayList<>();
        //1.检查硬件制造和厂商信息
        CheckResult resultHardware = checkFeaturesByHardware();
        // Every CheckResult check follows this pattern: EMULATOR records its number and raises the
        // verdict, MAYBE only records the number, and UNKNOWN adds nothing.
        switch (resultHardware.result) {
            case RESULT_EMULATOR:
                flags.add("1");
                resultFinal.result = RESULT_EMULATOR;
                break;
            case RESULT_MAYBE_EMULATOR:
                flags.add("1");
                break;
        }
        //2.检查硬件渠道商和区域信息
        CheckResult resultFlavor = checkFeaturesByFlavor();
        switch (resultFlavor.result) {
            case RESULT_EMULATOR:
                flags.add("2");
                resultFinal.result = RESULT_EMULATOR;
                break;
            case RESULT_MAYBE_EMULATOR:
                flags.add("2");
                break;
        }
        //3.检查设备名信息
        CheckResult resultModel = checkFeaturesByModel();
        switch (resultModel.result) {
            case RESULT_EMULATOR:
                flags.add("3");
                resultFinal.result = RESULT_EMULATOR;
                break;
            case RESULT_MAYBE_EMULATOR:
                flags.add("3");
                break;
        }
        //4.检查硬件制造商
        CheckResult resultManu = checkFeaturesByManufacturer();
        switch (resultManu.result) {
            case RESULT_EMULATOR:
                flags.add("4");
                resultFinal.result = RESULT_EMULATOR;
                break;
            case RESULT_MAYBE_EMULATOR:
                flags.add("4");
                break;
        }
        //5.检查主板信息
        CheckResult resultBoard = checkFeaturesByBoard();
        switch (resultBoard.result) {
            case RESULT_EMULATOR:
                flags.add("5");
                resultFinal.result = RESULT_EMULATOR;
                break;
            case RESULT_MAYBE_EMULATOR:
                flags.add("5");
                break;
        }
        //6.检测基板平台信息
        CheckResult resultPlatform = checkFeaturesByPlatform();
        switch (resultPlatform.result) {
            case RESULT_EMULATOR:
                flags.add("6");
                resultFinal.result = RESULT_EMULATOR;
                break;
            case RESULT_MAYBE_EMULATOR:
                flags.add("6");
                break;
        }
        //7.检测基带信息
        CheckResult resultBaseBand = checkFeaturesByBaseBand();
        switch (resultBaseBand.result) {
            case RESULT_EMULATOR:
                flags.add("7");
                resultFinal.result = RESULT_EMULATOR;
                break;
            case RESULT_MAYBE_EMULATOR:
                flags.add("7");
                break;
        }
        //8.检测传感器信息
        int sensorNum = getSensorNumber(context);
        // The count and boolean checks (8 to 15) only add a flag and never change the verdict
        // directly; here 20 or fewer sensors of any type counts as suspicious.
        if (sensorNum <= 20) {
            flags.add("8");
        }
        //9.检测用户app安装列表信息
        int userAppNum = getUserAppNumber();
        // A failed or empty shell call makes getUserAppNumber return 0, so that case always flags.
        if (userAppNum <= 10) {
            flags.add("9");
        }
        //10.检测是否支持摄像头
        boolean supportCamera = supportCamera(context);
        if (!supportCamera) {
            flags.add("10");
        }
        //11. 检测是否支持闪光灯
        boolean supportCameraFlash = supportCameraFlash(context);
        if (!supportCameraFlash) {
            flags.add("11");
        }
        //12.检测是否支持蓝牙
        boolean supportBluetooth = supportBluetooth(context);
        if (!supportBluetooth) {
            flags.add("12");
        }
        //13.检测光传感器
        boolean lightSensor = hasLightSensor(context);
        if (!lightSensor) {
            flags.add("13");
        }
        //14.检查cgroup信息
        boolean cgroup = checkFeaturesByCgroup();
        if (!cgroup) {
            flags.add("14");
        }
        //15.检测是否有eth0网口信息
        boolean ethFlag = hasEthInterface();
        // Unlike checks 10 to 14, this one flags on true, because hasEthInterface returns true for
        // an eth-named interface or a short interface list.
        if (ethFlag) {
            flags.add("15");
        }
        //16.检测CPU信息
        CheckResult resultCPU = checkCPUInfo();
        switch (resultCPU.result) {
            case RESULT_EMULATOR:
                flags.add("16");
                resultFinal.result = RESULT_EMULATOR;
                break;
            case RESULT_MAYBE_EMULATOR:
                flags.add("16");
                break;
        }
        //17.检测摄像头信息
        CheckResult resultCamera = checkCameraInfo(context);
        switch (resultCamera.result) {
            case RESULT_EMULATOR:
                flags.add("17");
                resultFinal.result = RESULT_EMULATOR;
                break;
            case RESULT_MAYBE_EMULATOR:
                flags.add("17");
                break;
        }
        // The summary lists each check's raw value in a fixed key=value order; a null value from a
        // property check is appended as the text null, e.g. hardware=null when ro.hardware is
        // unset.
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("hardware=").append(resultHardware.value).append(",")
                .append("flavor=").append(resultFlavor.value).append(",")
                .append("model=").append(resultModel.value).append(",")
                .append("manufacturer=").append(resultManu.value).append(",")
                .append("board=").append(resultBoard.value).append(",")
                .append("platform=").append(resultPlatform.value).append(",")
                .append("baseBand=").append(resultBaseBand.value).append(",")
                .append("sensorNumber=").append(sensorNum).append(",")
                .append("userAppNumber=").append(userAppNum).append(",")
                .append("supportCamera=").append(supportCamera).append(",")
                .append("supportCameraFlash=").append(supportCameraFlash).append(",")
                .append("supportBluetooth=").append(supportBluetooth).append(",")
                .append("hasLightSensor=").append(lightSensor).append(",")
                .append("cgroupResult=").append(cgroup).append(",")
                .append("hasEthInterface=").append(ethFlag).append(",")
                .append("cpu=").append(resultCPU.value).append(",")
                .append("camera=").append(resultCamera.value);
        // The size includes any entries the caller placed in the list beforehand, so passing in a
        // non-empty list prevents the UNKNOWN verdict.
        if (flags.size() == 0){
            resultFinal.result = RESULT_UNKNOWN;
        }
        resultFinal.value = stringBuffer.toString();
        return resultFinal;
    }

    /**
     * 基于硬件设备制造
     *
     * @return 判断结果
     */
    private static CheckResult checkFeaturesByHardware() {
        String hardware = getProperty("ro.hardware");
        // getProperty returns null when reflection fails, and the property itself may be unset;
        // both cases give maybe with a null value.
        if (TextUtils.isEmpty(hardware)) {
            return new CheckResult(RESULT_MAYBE_EMULATOR, null);
        }
        // Exact match of the lower-cased name against a fixed list; any name outside the list is
        // UNKNOWN, never MAYBE.
        switch (hardware.toLowerCase()) {
            case "cancro":
            case "vbox64":
            case "vbox86":
            case "ttvm_x86":
            case "nox":
            case "intel":
            case "vbox":
            case "ttvm":
            case "android_x86":
            case "dundi":
                return new CheckResult(RESULT_EMULATOR, hardware);
            default:
                return new CheckResult(RESULT_UNKNOWN, hardware);
        }
    }

    /**
     * 基于硬件渠道商和区域来的
     *
     * @return 判断结果
     */
    private static CheckResult checkFeaturesByFlavor() {
        String flavor = getProperty("ro.build.flavor");
        if (TextUtils.isEmpty(flavor)) {
            return new CheckResult(RESULT_MAYBE_EMULATOR, null);
        }
        String lowerFlavor = flavor.toLowerCase();
        // Substring match on the lower-cased flavor, so a flavor that contains sdk_gphone followed
        // by any suffix still counts.
        if (lowerFlavor.contains("vbox") || lowerFlavor.contains("sdk_gphone")) {
            return new CheckResult(RESULT_EMULATOR, flavor);
        }
        return new CheckResult(RESULT_UNKNOWN, flavor);
    }

    /**
     * 基于硬件设备名称
     *
     * @return 判断结果
     */
    private static CheckResult checkFeaturesByModel() {
        String model = getProperty("ro.product.model");
        if (TextUtils.isEmpty(model)) {
            return new CheckResult(RESULT_MAYBE_EMULATOR, null);
        }
        String lowerModel = model.toLowerCase();
        // Substring markers are checked first; only a model with none of them reaches the
        // comparison below.
        if (lowerModel.contains("google_sdk")
                || lowerModel.contains("emulator")
                || lowerModel.contains("android sdk built for x86")
                || lowerModel.contains("vmos")
                || lowerModel.contains("vbox")) {
            return new CheckResult(RESULT_EMULATOR, model);
        }
        //判断是否与真机相同
        if (model.equals(SDKUtils.getModel())) {
            return new CheckResult(RESULT_UNKNOWN, model);
        }
        return new CheckResult(RESULT_MAYBE_EMULATOR, model);
    }

    /**
     * 基于硬件生产商来的
     *
     * @return 判断结果
     */
    private static CheckResult checkFeaturesByManufacturer() {
        String manufacturer = getProperty("ro.product.manufacturer");
        if (TextUtils.isEmpty(manufacturer)) {
            return new CheckResult(RESULT_MAYBE_EMULATOR, null);
        }
        String lowerManufacturer = manufacturer.toLowerCase();
        if (lowerManufacturer.contains("genymotion") || lowerManufacturer.contains("netease")
                || lowerManufacturer.contains("tencent")) {
            return new CheckResult(RESULT_EMULATOR, manufacturer);
        }
        return new CheckResult(RESULT_UNKNOWN, manufacturer);
    }

    /**
     * 基于硬件主板信息来的
     *
     * @return 判断结果
     */
    private static CheckResult checkFeaturesByBoard() {
        String board = getProperty("ro.product.board");
        if (TextUtils.isEmpty(board)) {
            return new CheckResult(RESULT_MAYBE_EMULATOR, null);
        }
        String lowerBoard = board.toLowerCase();
        // Any board name containing android in any case counts as an emulator marker, not just
        // names containing goldfish.
        if (lowerBoard.contains("android") || lowerBoard.contains("goldfish")) {
            return new CheckResult(RESULT_EMULATOR, board);
        }
        return new CheckResult(RESULT_UNKNOWN, board);
    }

    /**
     * 基于平台设备检测
     *
     * @return 判断结果
     */
    private static CheckResult checkFeaturesByPlatform() {
        String platform = getProperty("ro.board.platform");
        if (TextUtils.isEmpty(platform)) {
            return new CheckResult(RESULT_MAYBE_EMULATOR, null);
        }
        if (platform.toLowerCase().contains("android")) {
            return new CheckResult(RESULT_EMULATOR, platform);
        }
        return new CheckResult(RESULT_UNKNOWN, platform);
    }

    /**
     * 基于baseBand信息检测
     *
     * @return 判断结果
     */
    private static CheckResult checkFeaturesByBaseBand() {
        String baseBand = getProperty("gsm.version.baseband");
        if (TextUtils.isEmpty(baseBand)) {
            return new CheckResult(RESULT_MAYBE_EMULATOR, null);
        }
        // Case-sensitive substring test on the raw baseband string, unlike the earlier property
        // checks, which lower-case the value first.
        if (baseBand.contains("1.0.0.0")) {
            return new CheckResult(RESULT_EMULATOR, baseBand);
        }
        return new CheckResult(RESULT_UNKNOWN, baseBand);
    }

    /**
     * 基于传感器数量检测
     * 真实设备一般传感器数量比较多
     *
     * @return 传感器数量
     */
    private static int getSensorNumber(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // TYPE_ALL returns every sensor the device reports, so the count covers all types;
        // readSysProperty compares it with 20.
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        return sensors.size();
    }

    /**
     * 基于app用户安装app列表检测
     * 真实设备一般用户安装列表数量比较多
     *
     * @return 用户安装app列表数量
     */
    private static int getUserAppNumber() {
        // pm list package -3 prints one package:name line per third-party package, so splitting
        // the output on package: counts them.
        String result = exec("pm list package -3");
        if (TextUtils.isEmpty(result)) {
            return 0;
        }
        // The split keeps the empty text before the first match, so output for two packages
        // (package:a, then package:b) gives three pieces and returns 3.
        return result.split("package:").length;
    }

    /**
     * 基于是否支持后置摄像头检测
     * 模拟器一般不支持后置摄像头
     *
     * @return true:判定为真机；false:判定为模拟器
     */
    private static boolean supportCamera(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * 基于是否支持闪光灯检测
     * 模拟器一般为false或者无此系统属性
     *
     * @return true:判定为真机；false:判定为模拟器
     */
    private static boolean supportCameraFlash(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    /**
     * 基于是否支持蓝牙检测
     * 模拟器一般false
     *
     * @return true:判定为真机；false:判定为模拟器
     */
    private static boolean supportBluetooth(Context context) {
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
    }

    /**
     * 基于是否支持光传感器检测
     * 模拟器没有光传检测数据
     *
     * @return true:判定为真机；false:判定为模拟器
     */
    private static boolean hasLightSensor(Context context) {
        // getDefaultSensor returns null when the device has no light sensor, which is the only
        // case reported as false.
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor light = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
        return light != null;
    }

    private static boolean checkFeaturesByCgroup() {
        // Only checks that reading /proc/self/cgroup through the shell produced some output; the
        // content is not examined, and a failed exec (null) also gives false.
        String cgroup = exec("cat /proc/self/cgroup");
        return !TextUtils.isEmpty(cgroup);
    }

    /**
     * 电池温度和电压信息
     *
     * @return 判断结果
     */
    private static CheckResult checkBatteryTempAndVolt(Context context) {
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (null == intent) {
            return new CheckResult(RESULT_MAYBE_EMULATOR, ",batteryTemp=null,,batteryVolt=null");
        }
        int batteryTemp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
        int batteryTVolt = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
        int result = RESULT_UNKNOWN;
        if (batteryTemp < 50 || batteryTVolt < 1000) result = RESULT_MAYBE_EMULATOR;
        String tempStr = String.format("%.1f°C", (float) batteryTemp / 10);
        return new CheckResult(result, ",batteryTemp=" + tempStr + ",batteryVolt=" + batteryTVolt);
    }

    /**
     * 获取内存信息
     */
    private static void getMemoryInfo(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(outInfo);
        SDKLogger.i(TAG, "ram totalMem: " + Formatter.formatFileSize(context, outInfo.totalMem));
        SDKLogger.i(TAG, "ram availMem: " + Formatter.formatFileSize(context, outInfo.availMem));

        File sdFile = Environment.getExternalStorageDirectory();
        StatFs sdStatFs = new StatFs(sdFile.getPath());
        long sdBlockSize = sdStatFs.getBlockSize();
        long sdTotalSize = sdBlockSize * sdStatFs.getBlockCount();
        long sdAvailableSize = sdBlockSize * sdStatFs.getAvailableBlocks();
        SDKLogger.i(TAG, "rom totalMem: " + Formatter.formatFileSize(context, sdTotalSize));
        SDKLogger.i(TAG, "rom availMem: " + Formatter.formatFileSize(context, sdAvailableSize));
    }

    /**
     * Log tag shared by the SDKLogger calls in this class.
     */
    private static final String TAG = "CheckEmulatorUtil";

    /**
     * Stops at the first camera that looks unusual and returns MAYBE with the offending value: an
     * 8 by 8 physical sensor size, a front camera that reports zero detectable faces, or a sensor
     * orientation other than 90 or 270. Having no cameras at all is also MAYBE. If every camera
     * passes, or any call throws, the result is UNKNOWN with an empty value.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static CheckResult checkCameraInfo(Context context) {
        try {
            CameraManager mgr = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            String[] camList = mgr.getCameraIdList();
            if (camList.length == 0) {
                return new CheckResult(RESULT_MAYBE_EMULATOR, "CameraSize:0");
            } else {
                for (String camId : camList) {
                    CameraCharacteristics cameraCharacteristics = mgr.getCameraCharacteristics(camId);
                    SizeF sizeF = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
                    if (sizeF.getHeight() == 8f && sizeF.getWidth() == 8f) {
                        return new CheckResult(RESULT_MAYBE_EMULATOR, "PhysicalSize:" + sizeF.toString());
                    }
                    // These characteristic values are unboxed into int, so a camera that reports
                    // no value for one of them throws, and the method falls through to the UNKNOWN
                    // result.
                    int facing = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING);
                    int maxFaceCount = cameraCharacteristics.get(CameraCharacteristics.STATISTICS_INFO_MAX_FACE_COUNT);
                    if (facing == CameraCharacteristics.LENS_FACING_FRONT
                            && maxFaceCount == 0) {
                        return new CheckResult(RESULT_MAYBE_EMULATOR, "MaxFaceCount:" + maxFaceCount);
                    }
                    int orientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                    if (orientation != 90 && orientation != 270) {
                        return new CheckResult(RESULT_MAYBE_EMULATOR, "Orientation:" + orientation);
                    }
                }
            }
        } catch (Exception e) {
            SDKLogger.e(TAG, "getCameraInfo exception: " + e.getLocalizedMessage());
        }
        return new CheckResult(RESULT_UNKNOWN, "");
    }


    /**
     * 检测CPU信息
     *
     * @return 判断结果
     */
    private static CheckResult checkCPUInfo() {
        // The cat command runs through the shell; empty or null output gives MAYBE with a null
        // value.
        String cpuInfo = exec("cat /proc/cpuinfo");
        if (TextUtils.isEmpty(cpuInfo)) {
            return new CheckResult(RESULT_MAYBE_EMULATOR, null);
        }
        String[] cpuInfos = cpuInfo.split("\n");
        String cpuName = "";
        for (String info : cpuInfos) {
            // Takes the first line starting with Hardware or model name and keeps the text between
            // its first colon and any second one, leading space included. If neither line exists,
            // cpuName stays empty and the result is UNKNOWN.
            if (info.startsWith("Hardware") || info.startsWith("model name")) {
                cpuName = info.split(":")[1];
                break;
            }
        }
        int result = RESULT_UNKNOWN;
        // Either of the two vendor strings marks the CPU as an emulator, except names that carry
        // the excluded product string, which stay UNKNOWN.
        if ((cpuName.contains("Intel") && !cpuName.contains("Intel(R) Atom(TM)")) || cpuName.contains("AMD")) {
            result = RESULT_EMULATOR;
        }
        return new CheckResult(result, cpuName);
    }

    /**
     * Reads a system property by calling the hidden SystemProperties.get(String) through
     * reflection. Any exception, such as the class or method not being found, is swallowed and
     * null is returned.
     */
    private static String getProperty(String property) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            return (String) (get.invoke(null, property));
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 执行命令获取返回结果
     *
     * @return 命令输出，失败时为null
     */
    private static String exec(String command) {
        Process process = null;
        BufferedOutputStream bufferedOutputStream = null;
        BufferedInputStream bufferedInputStream = null;
        try {
            // Starts an interactive shell and feeds it the command on stdin rather than passing
            // the command to exec directly, so the shell interprets any shell syntax in it.
            process = Runtime.getRuntime().exec("sh");
            bufferedOutputStream = new BufferedOutputStream(process.getOutputStream());
            bufferedInputStream = new BufferedInputStream(process.getInputStream());
            bufferedOutputStream.write(command.getBytes());
            bufferedOutputStream.write('\n');
            bufferedOutputStream.flush();
            // Closing stdin signals end of input, so the shell exits after the one command and
            // waitFor can return; output is read only after the process has ended.
            bufferedOutputStream.close();
            process.waitFor();
            return getStrFromBufferInputStream(bufferedInputStream);
        } catch (Exception e) {
        } finally {
            if (null != bufferedOutputStream) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (null != bufferedInputStream) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Both streams are closed and the process destroyed on every path, including after a
            // successful return; any exception from the try block makes the method return null.
            if (null != process) {
                process.destroy();
            }
        }
        return null;
    }

    /**
     * 将输入流转换成字符串
     *
     * @param bufferedInputStream 从Process.getInputStream()获取到的缓冲流
     * @return 字符串
     */
    private static String getStrFromBufferInputStream(BufferedInputStream bufferedInputStream) {
        if (null == bufferedInputStream) {
            return null;
        }
        // Reads in 512-byte chunks and continues only while a read fills the whole buffer,
        // decoding each chunk with the platform default charset. For example, 1,200 bytes arriving
        // as 512, 512 and 176 end the loop after the third read; a read of 0 or -1 also ends it.
        int BUFFER_SIZE = 512;
        byte[] buffer = new byte[BUFFER_SIZE];
        StringBuilder result = new StringBuilder();
        int n;
        try {
            //循环读取
            do {
                if ((n = bufferedInputStream.read(buffer)) > 0) {
                    result.append(new String(buffer, 0, n));
                }
            } while (n >= BUFFER_SIZE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * 基于网络接口
     */
    private static boolean hasEthInterface() {
        try {
            Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
            int interfaceCount = 0;
            // Returns true as soon as any interface name starts with eth; otherwise it returns
            // true only when 5 or fewer interfaces were counted, e.g. lo, wlan0 and one more give
            // 3 and return true. A SocketException gives false.
            while (nets.hasMoreElements()) {
                String name = nets.nextElement().getName();
                if (name.startsWith("eth")) return true;
                interfaceCount++;
            }
            return interfaceCount <= 5;
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }


}
