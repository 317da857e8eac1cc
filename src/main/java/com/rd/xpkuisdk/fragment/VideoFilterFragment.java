/*
 * Shows a strip of filter thumbnails for video editing and applies the filter the user taps. The
 * thumbnails are either grouped by category behind a radio group or merged into one list. onCreate
 * builds the filter lists, and onCreateView inflates the layout and lets setupViews bind the grid
 * to a FilterAdapter, so the lists must exist before the views are set up. Tapping a thumbnail
 * flags it through markSelected. applyMode then stores the effect id in the static effectMode and
 * asks the attached AudioEditHost to play from it.
 */
package com.rd.xpkuisdk.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.rd.xpkuisdk.AudioEditHost;
import com.rd.xpkuisdk.R;
import com.rd.xpkuisdk.VideoEditActivity;
import com.rd.xpkuisdk.utils.EditConstants;
import com.rd.xpkuisdk.model.EffectManager;
import com.rd.xpkuisdk.model.FilterModel;

import java.util.ArrayList;

public class VideoFilterFragment extends BaseDoodleFragment implements
		FilterModel.FilterListener {
	/**
	 * 特效模式
	 */
	public static int effectMode=0;
	/**
	 * Holds the model passed by the most recent onFilterChanged, which is told of later changes
	 * through notifyChanged. It stays null until that callback runs.
	 */
	private FilterModel model;
	private GridView grid;
	/**
	 * Set by casting the attaching activity in onAttach, so an activity that does not implement
	 * AudioEditHost makes that cast throw.
	 */
	private AudioEditHost host;
	/**
	 * Built only when showAll is true. It holds one original-image item plus every group's items
	 * after their first.
	 */
	private ArrayList<FilterItem> allItems;
	private boolean showAll;
	/**
	 * When true, setupViews uses the grid given to the constructor instead of the layout's own
	 * grid, and leaves the category bar's visibility as the layout sets it.
	 */
	private boolean gridProvided;
	private RadioGroup typeGroup;
	/**
	 * 仅通过带参构造创建时才初始化滤镜列表和界面
	 */
	private boolean deferInit=false;

	/**
	 * Both argument constructors set deferInit, but the no-argument one does not. A fragment made
	 * that way builds no lists, sets no title and leaves its inflated layout unbound.
	 */
	public VideoFilterFragment(GridView grid,boolean gridProvided) {
		this.gridProvided = gridProvided;
		this.grid = grid;
		deferInit=true;
	}
	public VideoFilterFragment(boolean showAll) {
		this.showAll = showAll;
		deferInit=true;
	}

	public VideoFilterFragment() {

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.context = activity;
		host=(AudioEditHost)activity;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(deferInit) {
			// Must run before onCreateView, because setupViews reads filterGroups and, in showAll
			// mode, allItems.
			buildFilterGroups();
			title=getString(R.string.filter);
		}
	}
	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_video_edit_filter, null);
		if(deferInit)
			setupViews(root);
		return root;
	}

	/**
	 * Set in onAttach and used by the adapter's LayoutInflater, since rows are inflated outside
	 * onCreateView.
	 */
	private Context context;
	/**
	 * 当前选中的滤镜分类按钮id
	 */
	private int selectedIndex = 0;

	/* ==================== Views ==================== */
	private void setupViews(View root) {
		EffectManager.getInstance(getActivity()).setThumbSize(EditConstants.VIDEO_SIZE,
				EditConstants.VIDEO_SIZE);

		if (!gridProvided) {
			grid = (GridView) root.findViewById(R.id.gvFliter);
			if (showAll) {
				root.findViewById(R.id.hsvFilterType).setVisibility(View.GONE);
				root.findViewById(R.id.viewMidLine).setVisibility(View.GONE);
			} else {
				// 滤镜分类
				root.findViewById(R.id.hsvFilterType).setVisibility(
						View.VISIBLE);
			}
		}

		typeGroup = (RadioGroup) root.findViewById(R.id.rgFliter);
		typeGroup.setOnCheckedChangeListener(typeChangeListener);
		adapter = new FilterAdapter();

		if (showAll) {
			adapter.setItems(allItems);
			setColumns(allItems.size());
		} else {
			adapter.setItems(filterGroups.get(0));
			setColumns(filterGroups.get(0).size());
		}
		// The adapter receives its first list before setAdapter, because getCount reads items and
		// would fail while it is null.
		grid.setAdapter(adapter);
		// lastFilterIndex is compared against effect ids, not list positions, so the earlier
		// filter is highlighted whichever group holds it.
		markSelected(VideoEditActivity.lastFilterIndex, showAll);
	}

	private void setColumns(int count) {
		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Width is count columns of 65 dp, 5 px of spacing each, plus 10 dp. For example, density
		// 2 and 7 items give 7*130 + 35 + 20 = 965 px with 130 px columns.
		int itemWidth = (int) (65 * dm.density);
		int padding = 5;
		int gridWidth = (int) (count * 65 * dm.density + (count * padding) + 10
				* dm.density);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				gridWidth, LinearLayout.LayoutParams.FILL_PARENT);
		grid.setLayoutParams(params);
		grid.setColumnWidth(itemWidth);
		grid.setHorizontalSpacing(padding);
		grid.setStretchMode(GridView.NO_STRETCH);
		// One column per item keeps every thumbnail on a single row.
		grid.setNumColumns(count);
	}

	private RadioGroup.OnCheckedChangeListener typeChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Radio ids map to group indexes in the order buildFilterGroups adds the groups. An
			// unknown id leaves i at 0, the first group.
			int i = 0;
			if(checkedId==R.id.rbFliterWuCha) {
				i = 0;
			} else if(checkedId==R.id.rbFliterGeTe) {
				i = 1;
			} else if(checkedId==R.id.rbFliterLemo) {
				i = 2;
			} else if(checkedId==R.id.rbFliterLengdiao) {
				i = 3;
			} else if(checkedId==R.id.rbFliterBomo) {
				i = 4;
			} else if(checkedId==R.id.rbFliterYese) {
				i = 5;
			} else if(checkedId==R.id.rbFliterHuaijiu) {
				i = 6;
			}
			//当前选择类
			selectedIndex = checkedId;//更新选中的分类按钮id
			// Only the adapter's list is swapped. Selected flags stay on the items, so a filter
			// picked in another group is still marked when its group is shown again.
			adapter.setItems(filterGroups.get(i));
			setColumns(filterGroups.get(i).size());
		}
	};

	private FilterAdapter adapter;
	private ArrayList<ArrayList<FilterItem>> filterGroups = new ArrayList<ArrayList<FilterItem>>();

	/**
	 * Flags every item whose effect id equals value and clears all others. In grouped mode each
	 * group has its own original-image object with id 0, so choosing it in one group marks all
	 * seven copies. In showAll mode only allItems is walked.
	 */
	public void markSelected(int value, boolean all) {
		if (all) {
			for (FilterItem i : allItems) {
				if (i.effectId == value) {
					i.selected = true;
				} else {
					i.selected = false;
				}
			}
		} else {
			for (ArrayList<FilterItem> it : filterGroups) {
				for (FilterItem i : it) {
					if (i.effectId == value) {
						i.selected = true;
					} else {
						i.selected = false;
					}
				}
			}
		}
	}

	/**
	 * Holds one thumbnail: its drawable, the label shown under it, and the effect id handed to
	 * applyMode. The selected flag drives the highlight in getView.
	 */
	private class FilterItem {
		FilterItem(int iconRes, String label, int effectId) {
			this.iconRes = iconRes;
			this.label = label;
			this.effectId = effectId;
		}

		int iconRes;
		String label;
		int effectId;
		boolean selected = false;

	}

	/**
	 * Adds seven groups in the order of the category radio buttons, and each one begins with its
	 * own original-image item with effect id 0.
	 */
	private void buildFilterGroups() {
		// -------------first group
		ArrayList<FilterItem> items = new ArrayList<FilterItem>();
		items.add(new FilterItem(R.drawable.camera_effect_0,
				"原图", 0));
		items.add(new FilterItem(R.drawable.camera_effect_5,
				"暖风飘", 5));
		items.add(new FilterItem(R.drawable.camera_effect_6,
				"阿宝", 6));
		items.add(new FilterItem(R.drawable.camera_effect_7,
				"梦里", 7));
		items.add(new FilterItem(R.drawable.camera_effect_8,
				"拿铁", 8));
		items.add(new FilterItem(R.drawable.camera_effect_9,
				"活力", 9));
		items.add(new FilterItem(R.drawable.camera_effect_10,
				"优雅", 10));
		filterGroups.add(items);
		// -----------2nd--------------

		items = new ArrayList<FilterItem>();

		
		items.add(new FilterItem(R.drawable.camera_effect_0,
				"原图", 0));
		items.add(new FilterItem(R.drawable.camera_effect_11,
				"暴走", 11));
		items.add(new FilterItem(R.drawable.camera_effect_12,
				"街拍", 12));
		items.add(new FilterItem(R.drawable.camera_effect_13,
				"欧洲站", 13));
		items.add(new FilterItem(R.drawable.camera_effect_14,
				"里约", 14));
		filterGroups.add(items);
		// -------------3rd--------------------

		items = new ArrayList<FilterItem>();

		
		items.add(new FilterItem(R.drawable.camera_effect_0,
				"原图", 0));
		items.add(new FilterItem(R.drawable.camera_effect_15,
				"流年", 15));
		items.add(new FilterItem(R.drawable.camera_effect_16,
				"聚光", 16));
		items.add(new FilterItem(R.drawable.camera_effect_17,
				"候鸟", 17));
		items.add(new FilterItem(R.drawable.camera_effect_18,
				"云端", 18));
		items.add(new FilterItem(R.drawable.camera_effect_19,
				"彩虹瀑", 19));
		items.add(new FilterItem(R.drawable.camera_effect_20,
				"淡雅", 20));
		items.add(new FilterItem(R.drawable.camera_effect_21,
				"优格", 21));
		filterGroups.add(items);
		// ----------------------4th---------------------------
		items = new ArrayList<FilterItem>();
		items.add(new FilterItem(R.drawable.camera_effect_0,
				"原图", 0));
		items.add(new FilterItem(R.drawable.camera_effect_22,
				"青春", 22));
		items.add(new FilterItem(R.drawable.camera_effect_23,
				"胭脂", 23));
		items.add(new FilterItem(R.drawable.camera_effect_24,
				"精灵", 24));
		items.add(new FilterItem(R.drawable.camera_effect_25,
				"遐想", 25));
		items.add(new FilterItem(R.drawable.camera_effect_26,
				"冰冰凉", 26));
		filterGroups.add(items);
		// ----------------------5th---------------------------
		items = new ArrayList<FilterItem>();

		
		items.add(new FilterItem(R.drawable.camera_effect_0,
				"原图", 0));
		items.add(new FilterItem(R.drawable.camera_effect_27,
				"牛奶", 27));
		items.add(new FilterItem(R.drawable.camera_effect_28,
				"塞纳河畔", 28));
		items.add(new FilterItem(R.drawable.camera_effect_29,
				"清晨", 29));
		items.add(new FilterItem(R.drawable.camera_effect_30,
				"伊豆", 30));
		items.add(new FilterItem(R.drawable.camera_effect_31,
				"随想", 31));
		items.add(new FilterItem(R.drawable.camera_effect_32,
				"窗菲", 32));
		filterGroups.add(items);

		// -------------------------6th----------------------------
		items = new ArrayList<FilterItem>();

		
		items.add(new FilterItem(R.drawable.camera_effect_0,
				"原图", 0));
		items.add(new FilterItem(R.drawable.camera_effect_33,
				"近黄昏", 33));
		items.add(new FilterItem(R.drawable.camera_effect_34,
				"阴天", 34));
		items.add(new FilterItem(R.drawable.camera_effect_35,
				"檀岛", 35));
		items.add(new FilterItem(R.drawable.camera_effect_36,
				"节气", 36));
		items.add(new FilterItem(R.drawable.camera_effect_37,
				"晚霞", 37));
		filterGroups.add(items);
		// ----------------------------7th---------------------------

		items = new ArrayList<FilterItem>();

		
		items.add(new FilterItem(R.drawable.camera_effect_0,
				"原图", 0));
		items.add(new FilterItem(R.drawable.camera_effect_38,
				"朦胧", 38));
		items.add(new FilterItem(R.drawable.camera_effect_39,
				"记忆", 39));
		
		
		filterGroups.add(items);

		// 合并所有分类的滤镜（各组首个“原图”只保留一个）
		if (showAll) {


			// The inner loop starts at index 1 to skip each group's original-image entry, so
			// allItems keeps a single id 0 item and reuses the other objects from filterGroups.
			// Groups of 7, 5, 8, 6, 7, 6 and 3 give 1 + 35 = 36 items.
			allItems = new ArrayList<FilterItem>();
			allItems.add(new FilterItem(R.drawable.camera_effect_0,
					"原图", 0));
			for (ArrayList<FilterItem> it : filterGroups) {

				for (int i = 1; i < it.size(); i++) {
					allItems.add(it.get(i));
				}

			}
		}
	}

	private class FilterAdapter extends BaseAdapter {
		/**
		 * Points at a list in filterGroups or allItems rather than a copy, so flag changes made by
		 * markSelected show on the next redraw.
		 */
		ArrayList<FilterItem> items;

		public void setItems(ArrayList<FilterItem> items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View contentView = convertView;
			// Rows are recycled, and the click listener is set again on every bind so it refers to
			// the item now at this position.
			if (contentView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				contentView = inflater.inflate(
						R.layout.xpk_horizontal_fliter_item, null);
			}
			final FilterItem item = items.get(position);
			ImageView bgImageView = (ImageView) contentView
					.findViewById(R.id.ivFliterSelectedBg);
			ImageView imageView = (ImageView) contentView
					.findViewById(R.id.ivFliter);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Flags are updated first, then the effect is applied. Finally
					// notifyDataSetChanged redraws the visible rows so the old highlight
					// disappears.
					markSelected(item.effectId, showAll);
					applyMode(item.effectId);
					notifyDataSetChanged();
				}
			});
			TextView textView = (TextView) contentView
					.findViewById(R.id.tvFliter);
			if (item.selected) {
				bgImageView.setVisibility(View.VISIBLE);
				textView.setTextColor(Color.parseColor("#ffffff"));
			} else {
				// INVISIBLE keeps the background's layout space, unlike GONE. The unselected label
				// drops to semi-transparent white.
				bgImageView.setVisibility(View.INVISIBLE);
				textView.setTextColor(Color.parseColor("#88ffffff"));

			}
			imageView.setBackgroundResource(item.iconRes);
			textView.setText(item.label);
			return contentView;
		}

	}

	/**
	 * These lifecycle overrides only delegate to the base class.
	 */
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Turns ids 40 and 41 into modes 1 and 2 and passes any other id through, so tapping effect 15
	 * sets effectMode to 15 and plays from it. The static field is shared by every instance.
	 */
	private void applyMode(int mode) {
		//将40、41映射为模式1、2
		if (mode == 40) {
            mode = 1;
        } else if (mode == 41) {
            mode = 2;
        }
		VideoFilterFragment.effectMode = mode;
		host.playFrom(VideoFilterFragment.effectMode);
		if (model != null) {
			model.notifyChanged();
		}
	}
	/**
	 * Does the same mapping and playback as applyMode. It notifies the model kept from the
	 * previous call before replacing it with filterModel, and on the first call model is null so
	 * nothing is notified.
	 */
	@Override
	public void onFilterChanged(int mode, FilterModel filterModel) {
		//将40、41映射为模式1、2
		if (mode == 40) {
            mode = 1;
        } else if (mode == 41) {
            mode = 2;
        }
		VideoFilterFragment.effectMode = mode;
		host.playFrom(VideoFilterFragment.effectMode);
		if (model != null) {
			model.notifyChanged();
		}
		this.model = filterModel;
	}

}
