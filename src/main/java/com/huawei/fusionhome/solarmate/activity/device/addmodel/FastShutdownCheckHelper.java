/*
 * Runs the fast-shutdown self-test screens. startCheck shows a 60-second countdown dialog and
 * starts asking ConnectService to read a status register every 5 seconds. A local broadcast
 * receiver, registered in the constructor, parses status replies that arrive as action "1" and
 * passes each value to onCheckResult. Status 1 shows a checking spinner with a 3-minute timeout.
 * Status 2 leads through the success and result dialogs, while 3 or 4 show the failure dialog and
 * write 0 to the enable setting. The timer threads, the receiver and the UI-thread runnables share
 * the dialogs, the timers and the checkActive and hasFinalResult flags. release must be called to
 * unregister the receiver and drop any pending timeout.
 */
package com.huawei.fusionhome.solarmate.activity.device.addmodel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.fusionhome.R;
import com.huawei.fusionhome.solarmate.protocol.response.Response;
import com.huawei.fusionhome.solarmate.protocol.response.WriteSingleRegisterResponse;
import com.huawei.fusionhome.solarmate.logging.Logger2;
import com.huawei.fusionhome.solarmate.service.ConnectService;
import com.huawei.fusionhome.solarmate.utils.ByteUtils;
import com.huawei.fusionhome.solarmate.utils.AlertDialogBuilder;
import com.huawei.fusionhome.solarmate.utils.ImageUtils;

import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @description:快关自检辅助类
 */
class FastShutdownCheckHelper {
    private final static String TAG = "b";
    private Timer countdownTimer;//倒计时
    public AlertDialogBuilder disableBoxDialog;
    /**
     * Countdown dialog built by startCheck. It is dismissed when the countdown ends, when the user
     * exits, and by the checking, success and failure paths.
     */
    private AlertDialogBuilder firstDialog = null;
    /**
     * Drives the periodic status read. scheduleReadTask replaces it with a new Timer, because the
     * success and failure paths cancel it and a cancelled Timer cannot schedule again.
     */
    private Timer sendTimer = new Timer();
    /**
     * Spinner dialog shown while the device reports status 1. It is set to null when success or
     * failure replaces it, so a later status 1 builds a fresh one.
     */
    private AlertDialogBuilder secondDialog;
    private AlertDialogBuilder successDialog;//快关自检成功弹窗
    /**
     * Polling task, kept so that the success and timeout paths can cancel it directly.
     */
    private TimerTask sendReadTask;
    private AlertDialog twoButtonDialog;//提示手动确认是否关闭逆变器快关使能的弹窗弹窗
    private boolean fastTurnOffSupported = true;//是否支持逆变器快关
    private boolean checkActive = true;//自检存活,用户退出后为false,表示用户手动进行退出操作,不再检测自检结果
    private boolean hasFinalResult;//记录最终的自检结果(自检成功或自检失败),在该结果出现后不再检测，防止通信广播接收太多导致错误弹窗
    private PreviousCheckResultFresh resultListener = null;//监听成功，失败状态,特定界面需要在监听回调中实现刷新，退出等操作

    /**
     * 上下文
     */
    private final Context context;
    /**
     * May be null; every call site checks before using it.
     */
    private final CheckFailureListener failureCallback;
    /**
     * Bound to the Looper of the thread that builds this helper, so the 3-minute timeoutRunnable
     * runs on that thread.
     */
    private final Handler handler;
    private AlertDialogBuilder failureDialog;
    private AlertDialogBuilder timeoutDialog;//检测超时弹窗
    private AlertDialogBuilder plcSettingDialog;//该逆变器使用特高压接口配置弹窗
    /**
     * Set only by the failure dialog's next-step button. Later, the result dialog's OK opens the
     * two-button dialog only when this is true.
     */
    private boolean nextStepClicked = false;


    public FastShutdownCheckHelper(Context context, CheckFailureListener failureCallback) {
        this.context = context;
        this.failureCallback = failureCallback;
        // Cleared so that a new helper accepts success and failure values.
        hasFinalResult = false;
        IntentFilter filter = new IntentFilter("write_expert_result");
        filter.addAction("1");
        filter.addAction("231");
        // resultReceiver is a field initializer, so it already exists when the constructor body
        // registers it. Only actions "1" and "231" have cases in onReceive.
        LocalBroadcastManager.getInstance(context).registerReceiver(resultReceiver, filter);
        // new Handler() needs a Looper on the constructing thread and throws without one.
        handler = new Handler();
    }


    /**
     * 自检状态广播接收
     */
    BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "1": {
                    Response response = (Response) intent.getSerializableExtra("RESPONSE");
                    if (response != null && response.isResolveOk()) {
                        byte[] msg = response.getReceiveMsg();
                        try {
                            // The status is built from byte 9 to the end of the reply. A reply
                            // shorter than 9 bytes makes copyOfRange throw, and the catch below
                            // only logs it.
                            int value = ByteUtils.bytesToInt(Arrays.copyOfRange(msg, 9, msg.length));
                            Logger2.debug(TAG, " READ_QUICK_CHECK_STATUS Response:" + value);
                            // The listener sees every parsed value, including values that are
                            // filtered out just below.
                            if (resultListener != null) {
                                resultListener.freshPreviousCheckResult(value);
                            }
                            // Once a final result is recorded, only status 1 gets through. For
                            // example, with hasFinalResult true, a repeated 2 returns here, while
                            // a 1 from a retried test reaches the checking dialog.
                            if (hasFinalResult && value != 1) {
                                return;
                            }
                            // The flag is set before dispatch, so a second 2, 3 or 4 in the next
                            // poll is ignored.
                            if (value == 2 || value == 3 || value == 4) {
                                hasFinalResult = true;
                            }
                            onCheckResult(value);
                        } catch (Exception e) {
                            Logger2.warn(TAG, "RequestType.READ_REGISTER Exception msg = " + e.getMessage(), e);
                        }
                    }
                }
                break;
                case "231":
                    // A reply to the enable-setting write; only a resolved reply refreshes the box
                    // view.
                    WriteSingleRegisterResponse response = (WriteSingleRegisterResponse) intent.getSerializableExtra("RESPONSE");
                    if (response != null && response.isResolveOk()) {
                        Logger2.info(TAG, "The shutdown box is disabled and the setting is successful.");
                        refreshBoxAfterDisable();

                    } else {
                        Logger2.info(TAG, "Shutdown box disable setting failed");
                    }
                    break;


            }
        }
    };


    private void refreshBoxAfterDisable() {
        // Sets the activity's switch to off and re-reads the box. Nothing happens for any other
        // context type.
        if (context instanceof SmartPlcBoxActivity) {
            ((SmartPlcBoxActivity) context).refreshFrcSwitch(0x00);
            ((SmartPlcBoxActivity) context).readBox();
        }
    }


    /**
     * Uses the context passed in, not the field. The timers keep running; cancelTimers stops them.
     */
    public void release(Context context) {
        if (resultReceiver != null) {
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(resultReceiver);
                // This sits inside the same try, so it is skipped if unregistering throws.
                handler.removeCallbacks(timeoutRunnable);
            } catch (Exception e) {
                Logger2.debug("BoxAccesablePresent", "receiver Has been cancelled");
            }

        }
    }

    /**
     * The status is dispatched on the UI thread, and only when the context is an Activity;
     * otherwise the value is dropped without any dialog change.
     */
    private void onCheckResult(final int value) {
        Logger2.debug(TAG, " refreshFirstDialog value:" + value);
        Runnable runnable = new Runnable() {
            @Override
            public void run() {


                switch (value) {
                    case 1:
                        // When checkActive is false, the user has exited, so dialogs are
                        // suppressed. The success and failure branches still refresh the
                        // last-result view and clear the timeout.
                        if (checkActive) {
                            showCheckingDialog();
                        }

                        break;
                    case 2:
                        refreshLastResultView();
                        if (checkActive) {
                            showSuccessDialog();
                        }
                        // Removing the pending timeout stops a later failure dialog from replacing
                        // a success that has already arrived.
                        handler.removeCallbacks(timeoutRunnable);
                        break;
                    case 3:
                    case 4:
                        refreshLastResultView();
                        if (checkActive) {
                            showFailureDialog();
                        }
                        handler.removeCallbacks(timeoutRunnable);


                        break;
                    case 5:
                    default:

                        break;
                }
            }
        };
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(runnable);
        }
    }

    /**
     * 更新最近一次自检结果
     */
    private void refreshLastResultView() {
        if (context instanceof SmartPlcBoxActivity) {
            ((SmartPlcBoxActivity) context).refreshLastResult();
        }

    }

    /**
     * Reached both from status 3 or 4 and from timeoutRunnable after 180 s without a result. It
     * first stops polling and the countdown and closes the earlier dialogs.
     */
    private void showFailureDialog() {
        if (sendTimer != null) {
            sendTimer.cancel();
            sendTimer.purge();
        }
        if (secondDialog != null) {
            secondDialog.dismiss();
            secondDialog = null;
        }
        if (firstDialog != null) {
            firstDialog.dismiss();
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer.purge();
        }
        // If the feature is unsupported, only a toast appears and no write is sent.
        if (!fastTurnOffSupported) {
            Toast.makeText(context, R.string.do_not_support_fast_turn_off, Toast.LENGTH_SHORT).show();

        } else {

            // Any failure dialog still on screen is replaced, so at most one is shown.
            if (failureDialog != null && failureDialog.isShowing()) {
                failureDialog.dismiss();
                failureDialog = null;
            }
            failureDialog = new AlertDialogBuilder(context);
            failureDialog.build();
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(R.drawable.progress_fail);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            imageView.setLayoutParams(lp);
            failureDialog.setExpandView(imageView);

            failureDialog.setTitle(context.getString(R.string.hind_massage));
            failureDialog.setMessage(context.getString(R.string.quick_accesse_check_failure));
            // Writes 0 to the enable setting as soon as the failure is shown, before the user
            // presses anything.
            sendExpertWrite(0);
            failureDialog.setNegativeButton(context.getString(R.string.next_step), true, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextStepClicked = true;
                }
            });
            failureDialog.show();
        }

    }



    /**
     * 自检成功，提示手动确认是否关闭逆变器快关使能开关的弹窗
     */
    private void showTwoButtonDialog() {
        // The dialog is built, and its listeners attached, only on the first call. Later calls
        // just show it again.
        if (twoButtonDialog == null) {
            twoButtonDialog = OptFileDialog.createTwoButtonDia(context);
            twoButtonDialog.setCancelable(false);
            if (!twoButtonDialog.isShowing()) {
                twoButtonDialog.show();
            }
            // The confirm view writes 0 and turns the activity's switch off, while the other view
            // only dismisses the dialog.
            twoButtonDialog.findViewById(R.id.tv_contentThree).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //执行写入操作
                    sendExpertWrite(0);
                    if (context instanceof SmartPlcBoxActivity) {
                        ((SmartPlcBoxActivity) context).refreshFrcSwitch(0x00);
                    }
                    twoButtonDialog.dismiss();
                }
            });
            twoButtonDialog.findViewById(R.id.tv_contentTwo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    twoButtonDialog.dismiss();
                }
            });
        } else {
            if (!twoButtonDialog.isShowing()) {
                twoButtonDialog.show();
            }
        }
    }

    /**
     * 向box发送写入命令
     * （用于设置快关使能开关）
     */
    private void sendExpertWrite(int mode) {
        // Each argument is sent as extras to ConnectService, with mode as a decimal string; for
        // example, mode 1 is sent as "1". Callers pass 0 to disable and 1 to enable.
        Intent intent = new Intent(context, ConnectService.class);
        intent.putExtra("TAG", 1089);
        intent.putExtra("value", mode + "");
        intent.putExtra("expert_name", 231);//write expert
        intent.putExtra("1070", "47157");
        intent.putExtra("1071", "1");
        context.startService(intent);

    }


    /**
     * 开启快关自检(运行逆变器的快关自检程序)
     *
     * @param cmd 参数
     */
    private void startSelfTest(int cmd) {
        // Writes cmd to register offset 47158 through the service. It is called only from the
        // timeout dialog's retry button, with cmd 1.
        Intent intent = new Intent(context, ConnectService.class);
        intent.putExtra("TAG", 1122);
        intent.putExtra("ADDR_OFFSET", 47158);
        intent.putExtra("REGISTER_VALUE", cmd);
        Logger2.debug(TAG, "Start fast shutdown self test...");
        context.startService(intent);

    }


    /**
     * 快关自检成功弹窗
     */
    private void showSuccessDialog() {
        // Stops polling, the read task, the countdown and the spinner before showing success, so
        // no further reads are sent.
        if (sendTimer != null) {
            sendTimer.cancel();
            sendTimer.purge();
        }
        if (secondDialog != null) {
            secondDialog.dismiss();
            secondDialog = null;
        }
        if (sendReadTask != null) {
            sendReadTask.cancel();
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        if (firstDialog != null) {
            firstDialog.dismiss();
        }
        // Built once and reused. Its next-step button closes it and opens the result dialog.
        if (successDialog == null) {
            successDialog = new AlertDialogBuilder(context);
            successDialog.build();
            successDialog.setTitle(context.getString(R.string.hind_massage));
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(R.drawable.progress_success);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            imageView.setLayoutParams(lp);
            successDialog.setExpandView(imageView);
            successDialog.setMessage(context.getString(R.string.quick_accesse_check_success));
            successDialog.setPositiveButton(context.getString(R.string.next_step), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    successDialog.dismiss();
                    showResultDialog();//自检结果展示弹窗
                }
            });
        }
        successDialog.show();
    }


    /**
     * 展示快关自检结果弹窗
     */
    private void showResultDialog() {
        // Each call builds a new dialog, and its views are looked up after show(), once the
        // content exists.
        final AlertDialog dialog = OptFileDialog.createOneButtonDia(context);
        dialog.show();
        TextView contentOne = (TextView) dialog.findViewById(R.id.tv_contentOne);
        TextView contentTwo = (TextView) dialog.findViewById(R.id.tv_contentTwo);
        contentOne.setText(context.getString(R.string.quick_accesse_check_after_result));
        contentTwo.setText(context.getString(R.string.quick_accesse_check_after_result_tips));
        contentTwo.setTextColor(Color.RED);
        contentTwo.setVisibility(View.VISIBLE);
        TextView contentThree = (TextView) dialog.findViewById(R.id.tv_contentThree);
        contentThree.setText(R.string.btn_ok); //确定为手动关闭快关使能按钮
        contentThree.setTextColor(Color.RED);
        contentThree.setVisibility(View.VISIBLE);
        contentThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two-button dialog opens only if the failure dialog's next-step button was
                // pressed during the helper's lifetime.
                if (nextStepClicked) {
                    showTwoButtonDialog();
                }
                dialog.dismiss();
                // Stops the activity's own receiver after the result has been acknowledged.
                if (context instanceof SmartPlcBoxActivity) {
                    ((SmartPlcBoxActivity) context).unregisterReceiver();//解注册
                }
            }
        });
    }

    /**
     * 展示准备测试等待弹窗
     */
    private void showCheckingDialog() {
        if (firstDialog != null) {
            firstDialog.dismiss();
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        // If the spinner is already showing, nothing is rebuilt and no second timeout is posted.
        // Repeated status-1 polls therefore do not restart the 3-minute clock.
        if (secondDialog != null && secondDialog.isShowing()) {
            Logger2.debug(TAG, "secondDialog != null");
        } else {
            Logger2.debug(TAG, "new ProgressBar(contex)");
            ProgressBar progressBar = new ProgressBar(context);
            progressBar.setIndeterminateDrawable(context.getResources().getDrawable(R.drawable.fh_loading));

            if (secondDialog != null && secondDialog.isShowing()) {
                return;
            }
            secondDialog = new AlertDialogBuilder(context);
            secondDialog.build();
            secondDialog.setTitle(context.getString(R.string.checking));
            secondDialog.setExpandView(progressBar);
            secondDialog.setCancelable(false);
            secondDialog.show();
            secondDialog.hideButtons();
            //启动一个3分钟内时钟，用于确认3分钟内是否未回复自检结果(防止有收到表示已进入测试的广播，但后续未回复结果)
            handler.postDelayed(timeoutRunnable, 180 * 1000);
        }
    }

    /**
     * Posted by showCheckingDialog and removed by the success path, the failure path and release.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            //说明3分钟内未收到自检结果的广播
            showFailureDialog();
        }
    };


    /**
     * 该逆变器使用特高压接口配置弹窗
     */
    public void showPlcConfirmDialog() {
        // Builds a new dialog on each call. "No" shows the disable notice, writes 0 to the box and
        // turns the switch off; "Yes" dismisses the dialog and reports success to the activity.
        plcSettingDialog = new AlertDialogBuilder(context);
        plcSettingDialog.build();
        plcSettingDialog.setTitle(context.getString(R.string.new_grid_param_setting_select));
        plcSettingDialog.setCancelable(false);
        plcSettingDialog.setMessage(context.getString(R.string.yuhuaqi_able));
        plcSettingDialog.setNegativeButton(context.getString(R.string.fusion_home_not), true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDisableBoxDialog();
                if (context instanceof SmartPlcBoxActivity) {
                    ((SmartPlcBoxActivity) context).writeBox(0);
                    ((SmartPlcBoxActivity) context).refreshFrcSwitch(0);
                }

            }
        });
        plcSettingDialog.setPositiveButton(context.getString(R.string.yes), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                plcSettingDialog.dismiss();
                if (context instanceof SmartPlcBoxActivity) {
                    ((SmartPlcBoxActivity) context).showPlcSuccess();
                }
            }
        });
        plcSettingDialog.show();
    }

    /**
     * 确认禁用逆变器快关提示
     */
    private void showDisableBoxDialog() {
        // A new notice is built on each call and replaces the previous reference. Its button
        // carries no listener.
        disableBoxDialog = new AlertDialogBuilder(context);
        disableBoxDialog.build();
        disableBoxDialog.setTitle(context.getString(R.string.hind_massage));
        disableBoxDialog.setMessage(context.getString(R.string.yuhuaqi_disable_for_box));
        disableBoxDialog.setNegativeButton(context.getString(R.string.make_sure), true, null);
        disableBoxDialog.show();

    }


    /**
     * 启动倒计时弹窗，展示接口定时发送后，每秒自检结果查看，初始60秒
     */
    public void startCheck(PreviousCheckResultFresh freshListener) {
        // Any previous countdown is stopped first, so two countdowns never update the same dialog.
        this.resultListener = freshListener;
        if (countdownTimer != null) {
            countdownTimer.cancel();
            try {
                countdownTimer.purge();
                countdownTimer = null;
            } catch (Exception e) {
                Logger2.warn(TAG, " startFirstDialog  Exception msg = " + e.getMessage(), e);
            }
        }
        firstDialog = new AlertDialogBuilder(context);
        // Both flags are reset so that results from the new run are shown again.
        checkActive = true;
        hasFinalResult = false;
        firstDialog.build();
        firstDialog.setTitle(context.getString(R.string.quick_accesse_check));
        firstDialog.setCancelable(false);
        firstDialog.setMessage(ImageUtils.getQuickAccessPushText(context));
        firstDialog.setCountdownText("60s");
        // Exiting clears checkActive, stops the countdown and polling, notifies the callback and
        // writes 0 to the box.
        firstDialog.setNegativeButton(context.getString(R.string.tuichu), true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkActive = false;
                if (countdownTimer != null) {
                    countdownTimer.cancel();
                    countdownTimer.purge();
                    countdownTimer = null;
                }
                firstDialog.dismiss();
                if (failureCallback != null) {
                    failureCallback.onFailure();
                }
                if (sendTimer != null) {
                    sendTimer.cancel();
                    sendTimer.purge();
                }
                if (context instanceof SmartPlcBoxActivity) {
                    ((SmartPlcBoxActivity) context).writeBox(0);
                }
            }
        });
        firstDialog.show();
        // Runs every 1000 ms starting immediately. remaining goes 59, 58, … on each tick, and the
        // 61st tick, at 60 s, takes it to -1 and ends the countdown.
        countdownTimer = new Timer();
        countdownTimer.scheduleAtFixedRate(new TimerTask() {
            int remaining = 60;

            @Override
            public void run() {
                remaining--;
                if (remaining < 0) {
                    // cancel() stops only this task. countdownTimer itself stays alive until
                    // cancelled elsewhere.
                    cancel();
                    // 倒计时完成
                    firstDialog.dismiss();
                    //显示自检超时弹窗
                    showTimeoutDialog();
                }
                // 定义 Runnable
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // 设置 textView 的文本为剩余时间
                        firstDialog.setCountdownText(remaining + "s");
                    }
                };
                // 确保在 UI 线程上更新 TextView
                if (context instanceof Activity) {
                    ((Activity) context).runOnUiThread(runnable);
                }
            }
        }, 0, 1000);
        // Polling starts 5 s after the countdown and repeats every 5 s.
        scheduleReadTask(5 * 1000);
    }


    /**
     * 快关自检-超时弹窗
     */
    private void showTimeoutDialog() {
        // Called from the countdown's timer thread, so the dialog work is moved to the UI thread.
        // The dialog is built once and then reused.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {

                if (timeoutDialog == null) {
                    timeoutDialog = new AlertDialogBuilder(context);
                    timeoutDialog.build();
                    timeoutDialog.setTitle(context.getString(R.string.timeout));
                    timeoutDialog.setCancelable(false);
                    timeoutDialog.setMessage(ImageUtils.getQuickAccessUnpushText(context));
                    timeoutDialog.setNegativeButton(context.getString(R.string.tuichu), true, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog is dismissed and the read task cancelled only when a
                            // callback exists. The 0 write below happens either way.
                            if (failureCallback != null) {
                                failureCallback.onFailure();
                                timeoutDialog.dismiss();
                                if (sendReadTask != null) {
                                    sendReadTask.cancel();
                                }

                            }
                            sendExpertWrite(0);
                        }
                    });
                    timeoutDialog.setPositiveButton(context.getString(R.string.retry), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Retry stops the countdown and polling, re-enables the feature with a
                            // write of 1, and then starts the self-test with cmd 1.
                            timeoutDialog.dismiss();
                            //重新开始自检，停止周期查询结果
                            if (countdownTimer != null) {
                                countdownTimer.cancel();
                            }
                            if (sendTimer != null) {
                                sendTimer.cancel();
                            }
                            Logger2.info(TAG, "Retry fast shutdown detection！！！");

                            //重新使能快关
                            sendExpertWrite(1);
                            //重新进行自检(运行逆变器的快关自检程序)
                            startSelfTest(1);
                        }

                    });
                }
                timeoutDialog.show();

            }
        };
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(runnable);
        }
    }

    /**
     * 定时轮询读取自检状态
     *
     * @param period 轮询周期
     */
    private void scheduleReadTask(long period) {
        //计时器任务中进行查询
        sendReadTask = new TimerTask() {
            @Override
            public void run() {
                // Each tick asks the service to read one register at offset 37253.
                sendReadCommand(37253, 1, "174");
            }
        };
        // A fresh Timer is created here because a cancelled one would reject schedule().
        sendTimer = new Timer();
        sendTimer.schedule(sendReadTask, period, period);

    }


    /**
     * send read command
     *
     * @param offset Data Read Register address offset
     * @param num    register count (not used, 1 is always sent)
     * @param mode   not used
     */
    private void sendReadCommand(int offset, int num, String mode) {
        // Only TAG 2, a count of 1 and the offset are sent; num and mode do not reach the intent.
        Intent intent = new Intent(context, ConnectService.class);
        Logger2.debug(TAG, " sendReadCommand Addr:" + offset);
        intent.putExtra("TAG", 2);
        intent.putExtra("REGISTER_NUM", 1);
        intent.putExtra("ADDR_OFFSET", offset);
        context.startService(intent);
    }

    /**
     * Stops the countdown and polling only. timeoutRunnable and the receiver are left for release.
     */
    public void cancelTimers() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
        if (sendTimer != null) {
            sendTimer.cancel();
        }
    }

}
