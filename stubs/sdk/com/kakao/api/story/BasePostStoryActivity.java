/*
 * Stand-in for the Kakao SDK type com.kakao.api.story.BasePostStoryActivity, written for this
 * project so its code can run. It is not the real SDK.
 */
package com.kakao.api.story;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.kakao.api.Kakao;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The story screen that Kakao.startPostStoryActivity opens with a bitmap and a message: a text
 * field, a "public" check box and a "Post" button that calls the subclass's postStory(). The
 * bitmap is saved in the cache directory; mediaPath is that file's URI.
 */
public abstract class BasePostStoryActivity extends Activity {
    private static final String TAG = "BasePostStoryActivity";

    public static final String EXTRA_BITMAP = "com.kakao.api.story.extra.BITMAP";
    public static final String EXTRA_MESSAGE = "com.kakao.api.story.extra.MESSAGE";

    protected Kakao kakao;
    protected EditText etContent;
    protected CheckBox cbPermission;
    protected String mediaPath;
    protected Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bitmap = getIntent().getParcelableExtra(EXTRA_BITMAP, Bitmap.class);
        mediaPath = saveBitmap(bitmap);

        etContent = new EditText(this);
        etContent.setText(getIntent().getStringExtra(EXTRA_MESSAGE));

        cbPermission = new CheckBox(this);
        cbPermission.setText("Public");

        Button postButton = new Button(this);
        postButton.setText("Post");
        postButton.setOnClickListener(view -> postStory());

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(etContent);
        layout.addView(cbPermission);
        layout.addView(postButton);
        setContentView(layout);
    }

    /**
     * Posts the story with what the user entered.
     */
    public abstract void postStory();

    private String saveBitmap(Bitmap bitmap) {
        File file = new File(getCacheDir(), "kakao_story_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "Fail to save the story image.", e);
            return null;
        }
        return Uri.fromFile(file).toString();
    }
}
