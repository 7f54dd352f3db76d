/*
 * Shows a full-screen questionnaire as a series of pages, all driven by one step counter. Step 0
 * is the start page, steps 1 to n each show one question with up to five options, and step n+1 is
 * the commit page. The querier supplies the game's icon, title and developer. The question's
 * "detail" object supplies the title, the award, the game name and the questions array. Each
 * option tap stores that option's index for the current question, and commit hands the whole
 * results array to the callback.
 */
package com.seltatro.rtvsdk.rtvgame;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.seltatro.rtvsdk.util.Callback;
import com.seltatro.rtvsdk.util.Querier;

import org.json.JSONArray;
import org.json.JSONObject;

class QuestionDialog extends AlertDialog
{
	private JSONObject question = null;
	private JSONArray questions = null;
	private Querier querier = null;
	private Callback callback = null;
	/**
	 * One chosen option index per question, indexed by step - 1. Entries start at 0, so a question
	 * the user never touches reports option 0, which is also the option shown as checked when the
	 * page opens.
	 */
	private int[] results;

	/**
	 * Current page: 0 is the start page, 1..questions.length() is a question, and
	 * questions.length() + 1 is the commit page.
	 */
	private int step = 0;
	/**
	 * optionDot and optionAnswer are parallel: index i holds slot i's check image and its label.
	 * Their five entries cap how many options a question can show.
	 */
	private int[] optionDot = new int[]{R.id.question_answer1_option, R.id.question_answer2_option, R.id.question_answer3_option, R.id.question_answer4_option, R.id.question_answer5_option};
	private int[] optionAnswer = new int[]{R.id.question_answer1, R.id.question_answer2, R.id.question_answer3, R.id.question_answer4, R.id.question_answer5};

	QuestionDialog(Context context, JSONObject ques, Querier querier, Callback callback)
	{
		super(context, R.style.DialogRealFullScreen);
		this.question = ques;
		this.querier = querier;
		this.callback = callback;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Stretches the dialog window to fill the screen in both directions.
		Window window = getWindow();
		WindowManager.LayoutParams wmParams = window.getAttributes();
		wmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
		wmParams.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(wmParams);

		setContentView(R.layout.dialog_question);

		try
		{
			Drawable icon = (Drawable) querier.query("com.seltatro.game.icon");
			String nameStr = (String) querier.query("com.seltatro.game.title");
			String incStr = (String) querier.query("com.seltatro.game.developer");

			((TextView) findViewById(R.id.question_game_title)).setText(nameStr);
			((TextView) findViewById(R.id.question_game_developer)).setText(incStr);
			((ImageView) findViewById(R.id.question_game_icon)).setImageDrawable(icon);

			JSONObject detail = question.optJSONObject("detail");

			String title = detail.optString("title");
			String award = detail.optString("award");
			String game = detail.optString("game");
			questions = detail.optJSONArray("questions");
			// If "detail" or "questions" is absent, the opt getters return null and the resulting
			// exception jumps to the catch. In that case results stays unset.
			results = new int[questions.length()];

			((TextView) findViewById(R.id.question_title_start)).setText(title);
			((TextView) findViewById(R.id.question_award_start)).setText(award);

			((TextView) findViewById(R.id.question_title_answering)).setText(title);
			((TextView) findViewById(R.id.question_subtitle_answering)).setText("完成问卷可以获得：" + award);

			((TextView) findViewById(R.id.question_award_result)).setText(award);

			// Fills the question_start string resource with the game name and with the question
			// count as text, e.g. "3" for three questions.
			String description = String.format(getContext().getString(R.string.question_start), game, String.valueOf(questions.length()));
			((TextView) findViewById(R.id.question_detail_start)).setText(description);
		}
		catch (Exception e)
		{
			// A setup failure is reported with a null result, but the dialog is not dismissed. The
			// buttons below are still wired and the start page is still shown.
			callback.done(null, e);
		}

		Button startButton = (Button) findViewById(R.id.question_button_start);
		startButton.requestFocus();
		startButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				next();
			}
		});

		Button prevButton = (Button) findViewById(R.id.question_button_prev);
		prevButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				prev();
			}
		});

		Button nextButton = (Button) findViewById(R.id.question_button_next);
		nextButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				next();
			}
		});

		Button commitButton = (Button) findViewById(R.id.question_button_commit);
		commitButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				commit();
			}
		});

		// For each of the five option labels: swap the background on focus change, tag the label
		// with its slot index, and on click record that index as the choice and move focus to the
		// next button.
		for (int i = 0; i < optionAnswer.length; i++)
		{
			View optionText = findViewById(optionAnswer[i]);
			optionText.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View view, boolean hasFocus)
				{
					if (hasFocus)
					{
						view.setBackgroundResource(R.drawable.dialog_question_option_label_focus);
					}
					else
					{
						view.setBackgroundResource(R.drawable.dialog_question_option_label_none);
					}
				}
			});
			optionText.setTag(i);
			optionText.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// The tag is the boxed slot index set just above, so one listener shape serves
					// all five labels.
					choose((Integer) view.getTag());
					findViewById(R.id.question_button_next).requestFocus();
				}
			});
		}
		step(0);
	}

	@Override
	public void onBackPressed()
	{
		// On the start page, back cancels the dialog, which fires any cancel listener. On every
		// other page it goes back one step, e.g. from the commit page n+1 to question n.
		if (step == 0)
		{
			cancel();
		}
		else
		{
			prev();
		}
	}

	private void next()
	{
		step(step + 1);
	}

	private void prev()
	{
		step(step - 1);
	}

	/**
	 * Hides all three page containers, then shows the one for this step. For example, with 3
	 * questions, step 4 is the commit page and steps 1 to 3 show questions[0] to questions[2].
	 */
	private void step(int step)
	{
		this.step = step;

		findViewById(R.id.question_mode_start).setVisibility(View.GONE);
		findViewById(R.id.question_mode_answering).setVisibility(View.GONE);
		findViewById(R.id.question_mode_commit).setVisibility(View.GONE);

		if (step == 0)
		{
			findViewById(R.id.question_mode_start).setVisibility(View.VISIBLE);
			findViewById(R.id.question_button_start).requestFocus();
		}
		else if (step == (questions.length() + 1))
		{
			findViewById(R.id.question_mode_commit).setVisibility(View.VISIBLE);
			findViewById(R.id.question_button_commit).requestFocus();
		}
		else
		{
			try
			{
				// Converts the one-based page number to the zero-based question index.
				JSONObject ques = questions.optJSONObject(step - 1);

				((TextView) findViewById(R.id.question_questitle_answering)).setText("问题 " + step + "/" + questions.length() + ": " + ques.optString("title"));

				JSONArray options = ques.optJSONArray("options");

				// Always walks all five slots. Slots below options.length() are filled and shown,
				// and the rest are hidden: with 3 options, slots 0 to 2 are visible and slots 3
				// and 4 are gone. Options past the fifth are never shown.
				for (int i = 0; i < 5; i++)
				{
					int optiondot = optionDot[i];
					int optionanswer = optionAnswer[i];
					if (i < options.length())
					{
						findViewById(optiondot).setVisibility(View.VISIBLE);
						TextView answer = (TextView) findViewById(optionanswer);
						answer.setVisibility(View.VISIBLE);
						answer.setText(options.optString(i));
						if (i == 0)
						{
							answer.requestFocus();
						}
					}
					else
					{
						findViewById(optiondot).setVisibility(View.GONE);
						findViewById(optionanswer).setVisibility(View.GONE);
					}
				}
				// Re-applies the stored choice, so returning to a question shows its earlier
				// answer. The same value is written back to results.
				choose(results[step - 1]);
			}
			catch (Exception e)
			{
			}

			// The answering page is shown even if filling it in threw above.
			findViewById(R.id.question_mode_answering).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Checks only the dot whose index equals option and resets the other four. A value outside 0
	 * to 4 leaves every dot unchecked.
	 */
	private void choose(int option)
	{
		for (int i = 0; i < 5; i++)
		{
			if (option != i)
			{
				((ImageView) findViewById(optionDot[i])).setImageResource(R.drawable.dialog_question_option);
			}
			else
			{
				((ImageView) findViewById(optionDot[i])).setImageResource(R.drawable.dialog_question_check);
			}
		}

		// The start page has no question, so storing there would index results at -1.
		if (step > 0)
		{
			results[step - 1] = option;
		}

	}

	private void commit()
	{
		// Reports the results array, then dismisses. Dismissing does not count as a cancel, so a
		// cancel listener does not fire on this path.
		callback.done(results, null);
		dismiss();
	}

}
