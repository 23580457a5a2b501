/*
 * Builds a settings-style screen with actions for adding a subscription and carries each add from
 * input to storage. Pasted text or a picked file is read and parsed on a background thread, and
 * the spinner dialog is dismissed on the UI thread. A preview dialog then shows the detected
 * format and how many nodes do or do not carry outbound JSON. Confirming it turns the parse result
 * into one subscription entity and an ordered list of node entities. Another background thread
 * inserts these, schedules the refresh job and closes the screen, and failures at each stage end
 * in an error dialog.
 */
package com.cybetro.deepseeg.subscription.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cybetro.deepseeg.subscription.data.DeepseegDatabase;
import com.cybetro.deepseeg.subscription.data.DeepseegNodeEntity;
import com.cybetro.deepseeg.subscription.data.DeepseegSubscriptionEntity;
import com.cybetro.deepseeg.subscription.data.SubscriptionDao;
import com.cybetro.deepseeg.subscription.parser.SubscriptionFetcher;
import com.cybetro.deepseeg.subscription.parser.SubscriptionParseException;
import com.cybetro.deepseeg.subscription.parser.SubscriptionParseResult;
import com.cybetro.deepseeg.subscription.parser.SubscriptionParser;
import com.cybetro.deepseeg.subscription.work.SubscriptionRefreshJobService;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.HeaderCell;
import org.telegram.ui.Cells.ShadowSectionCell;
import org.telegram.ui.Cells.TextDetailSettingsCell;
import org.telegram.ui.Cells.TextInfoPrivacyCell;
import org.telegram.ui.Cells.TextSettingsCell;
import org.telegram.ui.Components.LayoutHelper;

/**
 * Entry point for adding a subscription. Offers these options:
 *
 * <ul>
 *   <li><b>Paste URL/content</b> — handles both {@code http(s)://} subscription URLs and
 *       raw sing-box JSON / Clash YAML / v2ray base64 payloads directly.</li>
 *   <li><b>QR scan</b> — currently a placeholder that shows a "use paste or file" hint.</li>
 *   <li><b>File import</b> — opens the system file picker via
 *       {@link Intent#ACTION_OPEN_DOCUMENT} so the user can pick a
 *       local .json / .yaml / .txt subscription.</li>
 *   <li><b>Manage nodes</b> — opens {@link NodeListFragment}.</li>
 * </ul>
 *
 * <p>Pasted and imported content is parsed, a small preview dialog with the
 * node count is shown, and the resulting subscription + nodes are saved to
 * the local database.
 */
public class AddSubscriptionFragment extends BaseFragment {

    /**
     * Passed when launching the picker and checked again in onActivityResultFragment, which drops
     * any result carrying a different code, so both uses must match.
     */
    private static final int REQUEST_FILE_IMPORT = 12101;

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(R.drawable.ic_ab_back);
        actionBar.setAllowOverlayTitle(true);
        actionBar.setTitle("添加 VPN 订阅");
        // Only the back button (id -1) is handled; it closes this fragment.
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                if (id == -1) finishFragment();
            }
        });

        FrameLayout frame = new FrameLayout(context);
        // The frame becomes fragmentView, the root this screen hands back, and the vertical list
        // inside it holds the cells in the order they are added below.
        fragmentView = frame;
        frame.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));

        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        frame.addView(list, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        HeaderCell header = new HeaderCell(context);
        header.setText("从下列方式添加订阅");
        list.addView(header);

        TextDetailSettingsCell pasteCell = new TextDetailSettingsCell(context);
        pasteCell.setBackgroundDrawable(Theme.getSelectorDrawable(false));
        pasteCell.setMultilineDetail(true);
        pasteCell.setTextAndValue("粘贴订阅 URL", "支持 sing-box JSON / Clash YAML / v2ray base64", true);
        // Tapping only opens the input dialog; fetching and parsing start when that dialog's
        // positive button is pressed.
        pasteCell.setOnClickListener(v -> showPasteDialog());
        list.addView(pasteCell);

        TextDetailSettingsCell qrCell = new TextDetailSettingsCell(context);
        qrCell.setBackgroundDrawable(Theme.getSelectorDrawable(false));
        qrCell.setMultilineDetail(true);
        qrCell.setTextAndValue("扫描 QR 码", "暂未启用，用粘贴或文件导入", true);
        // No scanner is launched; the cell only shows a toast pointing to paste or file import.
        qrCell.setOnClickListener(v -> Toast.makeText(context,
                "扫码导入暂未启用，请用「粘贴 URL」或「从文件导入」", Toast.LENGTH_SHORT).show());
        list.addView(qrCell);

        TextSettingsCell fileCell = new TextSettingsCell(context);
        fileCell.setBackgroundDrawable(Theme.getSelectorDrawable(false));
        fileCell.setText("从文件导入", true);
        fileCell.setOnClickListener(v -> launchFilePicker());
        list.addView(fileCell);

        TextDetailSettingsCell manageCell = new TextDetailSettingsCell(context);
        manageCell.setBackgroundDrawable(Theme.getSelectorDrawable(false));
        manageCell.setMultilineDetail(true);
        manageCell.setTextAndValue("管理节点 / 测速", "查看已保存的节点并执行 TCP RTT 测速", false);
        // Pushes the node list screen on top of this one, leaving this screen on the stack.
        manageCell.setOnClickListener(v -> presentFragment(new NodeListFragment()));
        list.addView(manageCell);

        list.addView(new ShadowSectionCell(context));

        TextInfoPrivacyCell info = new TextInfoPrivacyCell(context);
        info.setText("DeepSeeg 通过 SQLCipher 对订阅 URL 整库加密保存。新订阅会立刻拉取节点列表 + 自动 24h 后台刷新；可在「管理节点 / 测速」里切换或测速。");
        list.addView(info);

        return frame;
    }

    @Override
    public void onActivityResultFragment(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_FILE_IMPORT) return;
        // A cancelled pick or a result without data returns silently, with no message to the user.
        if (resultCode != Activity.RESULT_OK || data == null) return;
        Uri uri = data.getData();
        if (uri == null) return;

        // The user cannot dismiss the spinner, so every branch of the worker thread below
        // dismisses it on the UI thread before showing a preview or an error.
        AlertDialog progress = new AlertDialog(getParentActivity(), AlertDialog.ALERT_TYPE_SPINNER);
        progress.setCanCancel(false);
        progress.show();

        new Thread(() -> {
            try {
                // Reading through the content resolver and parsing run off the UI thread because
                // both can take time on large files.
                String content = readUriText(getParentActivity().getApplicationContext(), uri);
                SubscriptionParseResult result = SubscriptionParser.parse(content);
                AndroidUtilities.runOnUIThread(() -> {
                    progress.dismiss();
                    // An empty origin URL is passed because a file has no source address;
                    // saveToDatabase then stores an empty url and a null lastFetchedAt.
                    showPreview("", result);
                });
            } catch (SubscriptionParseException e) {
                AndroidUtilities.runOnUIThread(() -> {
                    progress.dismiss();
                    showError("文件内容无法解析", e.getMessage());
                });
            } catch (Exception e) {
                // Anything other than a parse error, including the size-limit exception from
                // readUriText, is logged and shown, with String.valueOf turning a null message
                // into the text "null".
                FileLog.e(e);
                AndroidUtilities.runOnUIThread(() -> {
                    progress.dismiss();
                    showError("读取文件失败", String.valueOf(e.getMessage()));
                });
            }
        }, "deepseeg-sub-file").start();
    }

    private void launchFilePicker() {
        Activity activity = getParentActivity();
        if (activity == null) return;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                "application/json",
                "text/yaml",
                "text/plain",
                "application/octet-stream"
        });
        // startActivityFromFragment with a null fragment is tried first; if it throws,
        // startActivityForResult is used instead, and if that throws as well the user gets a toast
        // with the reason.
        try {
            activity.startActivityFromFragment(null, intent, REQUEST_FILE_IMPORT);
        } catch (Throwable t) {
            try {
                activity.startActivityForResult(intent, REQUEST_FILE_IMPORT);
            } catch (Throwable t2) {
                Toast.makeText(activity,
                        "无法打开文件选择器：" + t2.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Reads the whole document as UTF-8 text. A null stream from the resolver is replaced by an
     * empty byte stream, so the result is then an empty string rather than an exception.
     */
    private static String readUriText(Context ctx, Uri uri) throws Exception {
        StringBuilder sb = new StringBuilder();
        try (InputStream in = ctx.getContentResolver().openInputStream(uri);
             InputStreamReader isr = new InputStreamReader(in != null ? in : new ByteArrayInputStream(new byte[0]),
                     StandardCharsets.UTF_8);
             BufferedReader br = new BufferedReader(isr)) {
            char[] buf = new char[4096];
            int read;
            // safety counts characters read so far, not bytes. With full 4096-char reads, 256
            // chunks reach exactly 1,048,576 and pass, while the 257th brings the total to
            // 1,052,672 and throws before that chunk is appended.
            int safety = 0;
            while ((read = br.read(buf)) != -1) {
                safety += read;
                if (safety > 1024 * 1024) throw new Exception("文件超过 1 MB 上限");
                sb.append(buf, 0, read);
            }
        }
        return sb.toString();
    }

    private void showPasteDialog() {
        Context ctx = getParentActivity();
        if (ctx == null) return;
        AlertDialog.Builder b = new AlertDialog.Builder(ctx);
        b.setTitle("粘贴订阅 URL");
        b.setMessage("通常是 https:// 开头的订阅链接。也可直接粘贴 sing-box JSON / Clash YAML / v2ray base64 内容。");

        EditText input = new EditText(ctx);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI);
        input.setHint("https://example.com/sub/xxx");
        input.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(8), AndroidUtilities.dp(16), AndroidUtilities.dp(8));
        b.setView(input);
        b.setPositiveButton("解析", (d, w) -> {
            // Trimming here also lets processInput's prefix check find the scheme when the paste
            // began with spaces or a newline.
            String raw = input.getText() == null ? "" : input.getText().toString().trim();
            if (raw.isEmpty()) {
                Toast.makeText(ctx, "请粘贴订阅 URL 或内容", Toast.LENGTH_SHORT).show();
                return;
            }
            processInput(raw);
        });
        b.setNegativeButton("取消", null);
        AlertDialog dlg = b.create();
        dlg.show();
        // Make sure the IME opens automatically.
        if (dlg.getWindow() != null) {
            dlg.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
    }

    private void processInput(String raw) {
        AlertDialog progress = new AlertDialog(getParentActivity(), AlertDialog.ALERT_TYPE_SPINNER);
        progress.setCanCancel(false);
        progress.show();

        new Thread(() -> {
            try {
                String body;
                String originUrl;
                if (raw.startsWith("http://") || raw.startsWith("https://")) {
                    originUrl = raw;
                    body = SubscriptionFetcher.fetch(originUrl, null);
                } else {
                    originUrl = "";
                    body = raw;
                }
                // Both branches meet here, so a fetched body and pasted content go through the
                // same parser and the same error handling.
                SubscriptionParseResult result = SubscriptionParser.parse(body);
                AndroidUtilities.runOnUIThread(() -> {
                    progress.dismiss();
                    showPreview(originUrl, result);
                });
            } catch (SubscriptionParseException e) {
                AndroidUtilities.runOnUIThread(() -> {
                    progress.dismiss();
                    showError("订阅内容无法解析", e.getMessage());
                });
            } catch (Exception e) {
                FileLog.e(e);
                AndroidUtilities.runOnUIThread(() -> {
                    progress.dismiss();
                    showError("拉取或解析失败", String.valueOf(e.getMessage()));
                });
            }
        }, "deepseeg-sub-fetch").start();
    }

    private void showPreview(String originUrl, SubscriptionParseResult result) {
        Activity activity = getParentActivity();
        // If the fragment has lost its activity, no dialog is shown and the parsed result is
        // dropped.
        if (activity == null) return;
        int directCount = 0;
        int pendingDecodeCount = 0;
        for (SubscriptionParseResult.ParsedNode n : result.nodes) {
            // Nodes with outbound JSON count as directly usable and all others as awaiting
            // decoding; for 10 nodes of which 3 have JSON the message shows 10 in total, 3 direct
            // and 7 pending.
            if (n.rawOutboundJson != null) directCount++; else pendingDecodeCount++;
        }
        // Locale.US keeps the digits in the message ASCII whatever the device locale is.
        String msg = String.format(Locale.US,
                "格式: %s\n共 %d 个节点 (直接可用 %d / 待 :vpn 解码 %d)\n\n保存到本地（SQLCipher 加密）？",
                result.detectedType, result.nodes.size(), directCount, pendingDecodeCount);

        EditText nameInput = new EditText(activity);
        nameInput.setHint("给这个订阅起个名字（如：飞机/瓦工）");
        nameInput.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(8),
                AndroidUtilities.dp(16), AndroidUtilities.dp(8));
        nameInput.setSingleLine(true);

        AlertDialog.Builder b = new AlertDialog.Builder(activity);
        b.setTitle("解析成功");
        b.setMessage(msg);
        b.setView(nameInput);
        b.setPositiveButton("保存", (d, w) -> {
            String chosenName = nameInput.getText() == null
                    ? "" : nameInput.getText().toString().trim();
            if (chosenName.isEmpty()) {
                // A blank name falls back to the detected type plus whole seconds since the epoch;
                // currentTimeMillis 1,234,567,890 gives the suffix "-1234567".
                chosenName = result.detectedType + "-" + (System.currentTimeMillis() / 1000);
            }
            saveToDatabase(chosenName, originUrl, result);
        });
        b.setNegativeButton("取消", null);
        b.create().show();
    }

    private void saveToDatabase(String name,
                                String originUrl,
                                SubscriptionParseResult result) {
        // One timestamp serves createdAt, updatedAt and, for fetched subscriptions, lastFetchedAt,
        // so all three match exactly.
        long now = System.currentTimeMillis();
        DeepseegSubscriptionEntity sub = new DeepseegSubscriptionEntity();
        sub.name = name;
        sub.url = originUrl == null ? "" : originUrl;
        sub.headersJson = null;
        sub.type = result.detectedType;
        // Pasted or file content arrives with an empty origin URL and is recorded as never fetched
        // (null); only a URL subscription gets now.
        sub.lastFetchedAt = originUrl.isEmpty() ? null : now;
        sub.lastError = null;
        sub.wifiOnly = false;
        // New subscriptions default to a 24-hour refresh interval, are not limited to Wi-Fi and
        // carry no custom headers.
        sub.updateIntervalHours = 24;
        sub.createdAt = now;
        sub.updatedAt = now;

        List<DeepseegNodeEntity> nodes = new ArrayList<>(result.nodes.size());
        int order = 0;
        for (SubscriptionParseResult.ParsedNode p : result.nodes) {
            DeepseegNodeEntity n = new DeepseegNodeEntity();
            n.nodeUid = p.protocol + "@" + p.serverHost + ":" + p.serverPort + "#" + p.name;
            n.name = p.name;
            n.protocol = p.protocol;
            n.serverHost = p.serverHost;
            n.serverPort = p.serverPort;
            // Without outbound JSON, the node's raw source URL goes into the same column, and an
            // empty string if both are null, so the column is never given null.
            n.rawOutboundJson = p.rawOutboundJson != null ? p.rawOutboundJson
                    : (p.sourceUrl != null ? p.sourceUrl : "");
            // sortOrder keeps the parser's order, starting at 0.
            n.sortOrder = order++;
            n.flagEmoji = p.flagEmoji;
            nodes.add(n);
        }

        // Entities are built on the UI thread before this point; only the database writes and job
        // scheduling run on this thread.
        new Thread(() -> {
            try {
                SubscriptionDao dao = DeepseegDatabase
                        .getInstance(getParentActivity().getApplicationContext())
                        .subscriptionDao();
                long subId = dao.insertSubscription(sub);
                // The id returned by the insert keys the node replacement, so the subscription row
                // must be written before its nodes.
                dao.replaceNodesForSubscription(subId, nodes);
                // Scheduling runs only after both writes succeed; a throwable from either skips it
                // and shows the save error instead.
                SubscriptionRefreshJobService.schedule(getParentActivity().getApplicationContext());
                AndroidUtilities.runOnUIThread(() -> {
                    Toast.makeText(getParentActivity(),
                            "已保存：" + sub.name + " (" + nodes.size() + " 个节点)",
                            Toast.LENGTH_LONG).show();
                    // The screen closes only after a successful save; on failure it stays open
                    // with the error dialog.
                    finishFragment();
                });
            } catch (Throwable t) {
                FileLog.e(t);
                AndroidUtilities.runOnUIThread(() ->
                        showError("保存失败", String.valueOf(t.getMessage())));
            }
        }, "deepseeg-sub-save").start();
    }

    private void showError(String title, String message) {
        Activity activity = getParentActivity();
        // Does nothing once the fragment is detached from its activity; a null message is shown as
        // empty text.
        if (activity == null) return;
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message == null ? "" : message)
                .setPositiveButton("好的", null)
                .create().show();
    }
}
