/*
 * Shows one FAQ entry. start() packs the question and answer strings into the intent extras, and
 * onCreate reads them back into two text views.
 */
package sim.hidevpn.help.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import sim.hidevpn.R;
import sim.hidevpn.help.model.Faq;
import sim.hidevpn.ui.BaseToolbarActivity;

public class FaqAnswerActivity extends BaseToolbarActivity {

    private static final String QUESTION_KEY = "question_key";
    private static final String ANSWER_KEY = "answer_key";

    public static void start(Context context, Faq faq) {
        Intent intent = new Intent(context, FaqAnswerActivity.class);
        intent.putExtra(QUESTION_KEY, faq.question);
        intent.putExtra(ANSWER_KEY, faq.answer);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_answer);

        // Relies on the extras that start() sets, and reads them back by the same two keys.
        Bundle extras = getIntent().getExtras();
        ((TextView) findViewById(R.id.questionTextView)).setText(extras.getString(QUESTION_KEY));
        ((TextView) findViewById(R.id.answerTextView)).setText(extras.getString(ANSWER_KEY));
    }
}
