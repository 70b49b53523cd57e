/*
 * Pager adapter showing one page per unlocked trainer. The constructor copies the unlocked
 * trainers out of the TrainerRepository singleton once, so the list, the count and the positions
 * stay fixed for the adapter's lifetime. getView fills a recycled or newly inflated page through a
 * view holder kept in the view's tag, picking each trainer's resources by name; the start button
 * reports the trainer to the listener and the portrait opens trainer selection in settings.
 * scrollToActiveTrainer moves the pager to the current trainer.
 */
package app.trainer.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.aps.runner.RunnerAndroidApplication;
import com.pelvivio.aps.runner.model.data.trainer.Trainer;
import com.pelvivio.aps.runner.model.data.trainer.TrainerRepository;
import com.pelvivio.aps.runner.ui.view.runworkout.ChooseTrainerWidget;
import com.pelvivio.aps.runner.ui.view.settings.SettingsContainerActivity;
import com.pelvivio.aps.runner.ui.widget.HighlightButton;
import com.pelvivio.aps.runner.ui.widget.viewpager.PagerAdapterBase;

import java.util.ArrayList;
import java.util.List;

/**
 * An adapter for the view pager that shows the trainers.
 */
public class TrainerPagerAdapter extends PagerAdapterBase {

  private final Context context;
  private final LayoutInflater inflater;
  private final List<Trainer> trainers;
  private ViewPager viewPager;
  private ChooseTrainerWidget.OnTrainerSelectedListener listener;

  public TrainerPagerAdapter(Context context, ViewPager viewPager, ChooseTrainerWidget.OnTrainerSelectedListener listener) {
    this.context = context;
    this.inflater = LayoutInflater.from(context);
    this.viewPager = viewPager;
    this.listener = listener;

    final TrainerRepository trainerRepository = com.pelvivio.aps.runner.model.data.trainer.TrainerRepository.getInstance();
    final int count = trainerRepository.countUnlocked();
    final List<Trainer> unlockedTrainers = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      unlockedTrainers.add(trainerRepository.getUnlockedTrainer(i, null));
    }
    this.trainers = unlockedTrainers;
  }

  @Override public View getView(final int position, View convertView, ViewGroup parent) {
    final TrainerViewHolder viewHolder;
    // A recycled page carries the holder set in the else branch below; a view inflated elsewhere
    // would fail this cast.
    if (convertView != null) {
      viewHolder = (TrainerViewHolder) convertView.getTag();
    } else {
      convertView = inflater.inflate(R.layout.layout_trainer, parent, false);
      viewHolder = new TrainerViewHolder(convertView);
      convertView.setTag(viewHolder);
    }
    // position must lie in 0..getCount()-1, otherwise List.get throws IndexOutOfBoundsException.
    final Trainer trainer = trainers.get(position);
    viewHolder.position = position;
    viewHolder.nameView.setText(trainer.getName());
    // With the session flag set, the default trainer shows the portrait from getAdResourceId;
    // every other case uses the normal portrait.
    if (RunnerAndroidApplication.getSessionFlag() && trainer.isDefault()) {
      viewHolder.portraitView.setImageResource(trainer.getAdResourceId("drawable/img_trainer_portrait"));
    } else {
      viewHolder.portraitView.setImageResource(trainer.getResourceId("drawable/img_trainer_portrait"));
    }
    // Resources are found by "type/name" strings per trainer, so each trainer must supply its own
    // intro string and panel background.
    viewHolder.messageView.setText(trainer.getResourceId("string/trainer_intro"));
    viewHolder.panelView.setBackgroundResource(trainer.getResourceId("drawable/bkg_trainer_panel"));
    // A new listener is set on each bind, replacing the one left from the page's previous
    // position; listener is checked at click time, so a null listener makes the button do nothing.
    viewHolder.startButton.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        if (listener != null) {
          listener.onTrainerSelected(trainer);
        }
      }
    });
    viewHolder.startButton.setTrainer(trainer);
    // Stops the volume controller before opening trainer selection in settings.
    viewHolder.portraitView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        RunnerAndroidApplication.getInstance().getVolumeController().stop();
        context.startActivity(new Intent("selectTrainer").setClass(context, SettingsContainerActivity.class));
      }
    });
    return convertView;
  }

  @Override public int getCount() {
    return trainers.size();
  }

  /**
   * Keeps the last trainer whose isCurrent is true; if none is current, index stays 0 and the
   * pager smooth-scrolls to the first page. With the current trainer at position 2, it calls
   * setCurrentItem(2, true).
   */
  public void scrollToActiveTrainer() {
    int index = 0;
    for (int i = 0; i < trainers.size(); i++) {
      Trainer t = trainers.get(i);
      if (t.isCurrent()) index = i;
    }
    viewPager.setCurrentItem(index, true);
  }

  public Trainer getTrainer(int position) {
    return trainers.get(position);
  }

  private static class TrainerViewHolder {

    public int position;
    TextView nameView;
    TextView messageView;
    ImageView portraitView;
    HighlightButton startButton;
    View panelView;

    /**
     * Looks up the page's child views once per inflated page, so rebinding a recycled page needs
     * no further findViewById calls.
     */
    TrainerViewHolder(View container) {
      nameView = container.findViewById(R.id.tv_trainer_name);
      messageView = container.findViewById(R.id.tv_trainer_message);
      portraitView = container.findViewById(R.id.iv_trainer);
      startButton = container.findViewById(R.id.tv_start_now);
      panelView = container.findViewById(R.id.view_trainer_panel);
    }
  }

}
