/*
 * Builds the whole app interface in code inside one activity: a header, a swappable screen area
 * and a bottom tab bar. Recipe tabs draw a filtered ListView over the catalog that
 * RecipeRepository delivers asynchronously. Web tabs hand a site path to GetFoodWeb and react to
 * its loaded, failed, PDF and fullscreen events. Every screen change goes through clearScreen,
 * which bumps a generation counter so late recipe callbacks for an older screen are ignored.
 * Favorites and ticked ingredients live in in-memory sets mirrored to SharedPreferences, while
 * tab, search, category, web path and the open recipe slug survive recreation through the
 * saved-instance Bundle.
 */
package bg.getfood.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Single activity that owns all view state. The view fields below are rebuilt by showRecipes,
 * showDetail and showWeb, so adapter, hero, catalogRetry and web are null whenever their screen is
 * not the one shown.
 */
public final class MainActivity extends Activity {
    static final int PAPER = Color.rgb(21, 27, 23);
    private static final int CARD = Color.rgb(31, 43, 35);
    private static final int LINE = Color.rgb(55, 74, 62);
    private static final int INK = Color.rgb(245, 241, 227);
    private static final int MUTED = Color.rgb(189, 201, 188);
    private static final int LIME = Color.rgb(217, 233, 135);
    private static final int DARK = Color.rgb(25, 38, 21);
    private static final int PEACH = Color.rgb(245, 164, 137);
    /**
     * Request code for the create-document picker started in requestPdfDestination;
     * onActivityResult ignores any result that does not carry it.
     */
    private static final int SAVE_PDF = 77;

    /**
     * Each tab carries its label, its bottom-bar icon and a site path. An empty path means the tab
     * is drawn natively from the catalog, and any other path means it opens through GetFoodWeb.
     * TOOLS is not in the bottom bar; it is used for pages reached from the overflow menu, the
     * hero button or a recipe detail.
     */
    private enum Tab {
        RECIPES("Рецепти", "⌂", ""),
        MENU("Меню", "▤", "/sedmichno-menu/"),
        DEALS("Промоции", "%", "/promocii/"),
        VIDEOS("Видеа", "▶", "/video-recepti/"),
        SAVED("Запазени", "♡", ""),
        TOOLS("По продукти", "", "/kakvo-da-sgotvya/");

        final String label, icon, path;

        Tab(String label, String icon, String path) {
            this.label = label;
            this.icon = icon;
            this.path = path;
        }

        /**
         * RECIPES and SAVED return false here and go to showRecipes; every other tab is routed
         * through showWeb.
         */
        boolean usesWeb() {
            return !path.isEmpty();
        }
    }

    private RecipeRepository repository;
    private SharedPreferences settings;
    /**
     * favorites holds recipe slugs. checkedIngredients holds keys of the form slug:index built in
     * showDetail; for example, the third ingredient of slug soup is stored as soup:2.
     */
    private Set<String> favorites, checkedIngredients;
    /**
     * Full catalog from the last load that returned data; it stays empty until then and is never
     * replaced by a null result.
     */
    private List<RecipeRepository.Recipe> recipes = Collections.emptyList();
    /**
     * Recipe whose detail screen is open, or the recipe a TOOLS page was opened from. navigateBack
     * and onSaveInstanceState read it to decide where back goes and what to restore.
     */
    private RecipeRepository.Recipe detail;
    private Tab tab = Tab.RECIPES;
    /**
     * search and category drive filtering on the RECIPES tab. webPath is the last path passed to
     * showWeb and is saved so a recreated activity reopens the same page.
     */
    private String search = "", category = "", webPath = "";
    /**
     * loading blocks overlapping catalog requests. offline is true when the catalog came from
     * cache or the last load returned nothing, and it adds the cached-copy note to the status
     * line.
     */
    private boolean loading, offline;
    /**
     * Incremented by clearScreen. Recipe callbacks compare a captured copy against it to drop
     * results meant for a screen that has since been replaced.
     */
    private int generation;
    private FrameLayout stage, screen, fullscreen;
    private LinearLayout shell, bar, categories;
    private TextView title, status;
    private Button back, detailSave;
    private ListView recipeList;
    private RecipeAdapter adapter;
    private View hero;
    private Button catalogRetry;
    private GetFoodWeb web;
    /**
     * Slug of the detail screen to reopen after recreation. It is consumed once by the first
     * catalog callback, because recipe objects only exist once the catalog has arrived.
     */
    private String restoreSlug;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        repository = new RecipeRepository(this);
        settings = getSharedPreferences("getfood", MODE_PRIVATE);
        // Each stored set is copied into a new HashSet, and all edits go to that copy. The whole
        // copy is then written back on every change.
        favorites = new HashSet<>(settings.getStringSet("favorites",
                Collections.emptySet()));
        checkedIngredients = new HashSet<>(settings.getStringSet("ingredients",
                Collections.emptySet()));

        // On recreation the saved tab and filters are restored before the shell is built, so the
        // first screen matches the one that was showing.
        if (saved != null) {
            tab = Tab.valueOf(saved.getString("tab", Tab.RECIPES.name()));
            search = saved.getString("search", "");
            category = saved.getString("category", "");
            webPath = saved.getString("webPath", "");
            restoreSlug = saved.getString("detail");
        }

        buildShell();
        // A web tab reopens the last visited path if one was saved, otherwise its default path.
        // For example, MENU with an empty webPath opens /sedmichno-menu/.
        if (tab.usesWeb()) {
            showWeb(tab, tab.label, webPath.isEmpty() ? tab.path : webPath);
        } else {
            showRecipes(tab);
        }
        // The catalog is requested only after the first screen exists, so refreshList can put the
        // loading text and hide the retry button on it.
        loadCatalog();
        // From Android 13, back gestures arrive through OnBackInvokedDispatcher. On older versions
        // they reach navigateBack through onBackPressed instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::navigateBack);
        }
    }

    /**
     * Creates the persistent frame. stage holds shell (header, screen area and bottom bar) and,
     * while a video is in fullscreen, an overlay stacked on top of shell.
     */
    private void buildShell() {
        stage = new FrameLayout(this);
        stage.setBackgroundColor(PAPER);
        shell = column();
        stage.addView(shell, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        // On Android 11 and later the window draws edge to edge. shell is padded by the system
        // bars and cutout, and its bottom padding takes the larger of the bars and the keyboard so
        // the bottom bar stays above an open keyboard; for example, bars.bottom 48 and keyboard
        // 800 gives 800.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            stage.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
                shell.setPadding(bars.left, bars.top, bars.right,
                        Math.max(bars.bottom, keyboard.bottom));
                return insets;
            });
        }
        setContentView(stage);
        // Makes the listener above run now that stage is attached as content.
        stage.requestApplyInsets();

        // Header.
        LinearLayout header = row();
        header.setPadding(dp(13), 0, dp(9), 0);
        header.setGravity(Gravity.CENTER_VERTICAL);
        shell.addView(header, new LinearLayout.LayoutParams(MATCH_PARENT, dp(57)));
        // Back is shown on detail and web screens; showRecipes hides it again.
        back = button("‹", false, view -> navigateBack());
        back.setContentDescription("Назад");
        header.addView(back, new LinearLayout.LayoutParams(dp(42), dp(44)));
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.getfood_icon);
        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
        logo.setBackground(box(CARD, LINE, 12));
        logo.setClipToOutline(true);
        LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(37), dp(37));
        logoParams.rightMargin = dp(10);
        header.addView(logo, logoParams);
        title = text("GetFood.BG", 21, INK, true);
        title.setMaxLines(1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        header.addView(title, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        Button options = button("⋮", false, this::options);
        options.setContentDescription("Още опции");
        header.addView(options, new LinearLayout.LayoutParams(dp(44), dp(44)));
        line(shell);

        // screen takes all remaining height through weight 1 and is the only container swapped
        // when the user changes screens.
        screen = new FrameLayout(this);
        shell.addView(screen, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        line(shell);
        bar = row();
        bar.setPadding(dp(5), dp(5), dp(5), dp(5));
        bar.setBackgroundColor(CARD);
        shell.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(66)));
    }

    /**
     * Builds the overflow menu from labels and maps the chosen label back to a site path. Any
     * label not matched, which here is the first entry, falls back to the products tool page.
     * Every choice opens as TOOLS, so no bottom-bar item stays highlighted.
     */
    private void options(View source) {
        PopupMenu menu = new PopupMenu(this, source);
        for (String item : new String[]{"По продукти", "Глосар", "Контакт", "Поверителност"}) {
            menu.getMenu().add(item);
        }
        menu.setOnMenuItemClickListener(item -> {
            String label = item.getTitle().toString();
            String path;
            switch (label) {
                case "Глосар":
                    path = "/glosar/";
                    break;
                case "Контакт":
                    path = "/kontakt/";
                    break;
                case "Поверителност":
                    path = "/poveritelnost/";
                    break;
                default:
                    path = Tab.TOOLS.path;
                    break;
            }
            showWeb(Tab.TOOLS, label, path);
            return true;
        });
        menu.show();
    }

    /**
     * Rebuilt on every screen change so the highlight follows the current tab. TOOLS is not among
     * the items, so nothing is highlighted on menu pages.
     */
    private void bottomNav() {
        bar.removeAllViews();
        for (Tab item : new Tab[]{Tab.RECIPES, Tab.MENU, Tab.DEALS, Tab.VIDEOS, Tab.SAVED}) {
            boolean selected = item == tab;
            LinearLayout button = column();
            button.setGravity(Gravity.CENTER);
            button.setBackground(box(selected ? LIME : CARD, 0, 15));
            button.setContentDescription(item.label);
            button.setSelected(selected);
            button.setFocusable(true);
            button.setOnClickListener(view -> {
                // A tap on the tab already shown is ignored only when that screen is fully up: no
                // detail is open, and there is either a live web page or a list adapter. Otherwise
                // the tab is rebuilt, which also leaves a detail screen opened from it.
                if (item == tab && detail == null
                        && (item.usesWeb() ? web != null : adapter != null)) {
                    return;
                }
                if (item.usesWeb()) {
                    showWeb(item, item.label, item.path);
                } else {
                    showRecipes(item);
                }
            });
            TextView icon = text(item.icon, 20, selected ? DARK : LIME, true);
            TextView label = text(item.label, 11, selected ? DARK : INK, true);
            icon.setGravity(Gravity.CENTER);
            label.setGravity(Gravity.CENTER);
            label.setSingleLine(true);
            // Icon and label are hidden from accessibility because the container already carries
            // the label as its content description.
            icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            button.addView(icon);
            button.addView(label);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
            params.setMargins(dp(2), 0, dp(2), 0);
            bar.addView(button, params);
        }
    }

    /**
     * Must run before any new screen is built. Bumping generation invalidates pending recipe
     * callbacks, and closing web releases the old page. Nulling adapter, hero and catalogRetry
     * makes refreshList and refreshCategories return early until the new screen sets them again.
     */
    private void clearScreen() {
        generation++;
        if (web != null) {
            web.close();
            web = null;
        }
        adapter = null;
        hero = null;
        catalogRetry = null;
        screen.removeAllViews();
    }

    private void showRecipes(Tab target) {
        clearScreen();
        // Clearing detail here means a later back from this list no longer returns to a recipe.
        detail = null;
        tab = target;
        title.setText(target == Tab.SAVED ? "Запазени рецепти" : "GetFood.BG");
        back.setVisibility(View.GONE);
        bottomNav();
        LinearLayout page = column();
        page.setPadding(dp(16), 0, dp(16), 0);
        screen.addView(page, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        // Only RECIPES gets a search box and category chips. SAVED lists favorites without
        // filters, and categories is nulled so refreshCategories skips.
        if (target == Tab.RECIPES) {
            EditText input = new EditText(this);
            input.setSingleLine(true);
            input.setTextSize(15);
            input.setTextColor(INK);
            input.setHintTextColor(MUTED);
            input.setHint("Търси рецепта");
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setPadding(dp(15), 0, dp(15), 0);
            input.setBackground(box(CARD, LINE, 14));
            // Restores the previous query. The watcher is attached after this call, so setting the
            // text does not trigger an extra refresh.
            input.setText(search);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(47));
            params.topMargin = dp(11);
            page.addView(input, params);
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    // Each keystroke refilters the whole in-memory catalog.
                    search = s.toString();
                    refreshList();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            HorizontalScrollView chipsScroll = new HorizontalScrollView(this);
            chipsScroll.setHorizontalScrollBarEnabled(false);
            categories = row();
            categories.setPadding(0, dp(9), 0, dp(7));
            chipsScroll.addView(categories);
            page.addView(chipsScroll);
        } else {
            categories = null;
        }

        status = text("", 13, MUTED, false);
        status.setPadding(0, dp(6), 0, dp(9));
        page.addView(status);
        recipeList = new ListView(this);
        recipeList.setDivider(null);
        recipeList.setPadding(0, 0, 0, dp(10));
        recipeList.setClipToPadding(false);
        // The hero is a non-selectable list header, so it scrolls away with the recipes instead of
        // staying pinned.
        if (tab == Tab.RECIPES) {
            hero = hero();
            recipeList.addHeaderView(hero, null, false);
        }
        adapter = new RecipeAdapter();
        recipeList.setAdapter(adapter);
        // Positions count the header, so the item is fetched through the parent list. Anything
        // that is not a Recipe, such as the hero, is ignored.
        recipeList.setOnItemClickListener((parent, item, index, id) -> {
            if (parent.getItemAtPosition(index) instanceof RecipeRepository.Recipe recipe) {
                hideKeyboard();
                showDetail(recipe);
            }
        });
        page.addView(recipeList, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        catalogRetry = button("Обнови каталога", false, view -> loadCatalog());
        page.addView(catalogRetry, new LinearLayout.LayoutParams(MATCH_PARENT, dp(44)));
        // Focus goes to the page instead of the search box, so the keyboard does not open on its
        // own when the screen is built.
        page.setFocusableInTouchMode(true);
        page.requestFocus();
        refreshCategories();
        // Chips and list are filled from whatever catalog is already held. A catalog that arrives
        // later refreshes them again from loadCatalog.
        refreshList();
    }

    /**
     * Builds the header card: the table image, a left-to-right shade over it, a two-line heading
     * and a button that opens the products tool page as TOOLS.
     */
    private View hero() {
        FrameLayout panel = new FrameLayout(this);
        // AbsListView params are needed because the panel becomes a ListView header; refreshList
        // later swaps them to change its height.
        panel.setLayoutParams(new AbsListView.LayoutParams(MATCH_PARENT, dp(177)));
        panel.setBackground(box(CARD, 0, 18));
        panel.setClipToOutline(true);
        ImageView picture = new ImageView(this);
        picture.setImageResource(R.drawable.getfood_table);
        picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
        panel.addView(picture, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        View shade = new View(this);
        shade.setBackground(new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xf5192920, 0x56111b14}));
        panel.addView(shade, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout content = column();
        content.setGravity(Gravity.CENTER_VERTICAL);
        content.setPadding(dp(17), dp(12), dp(14), dp(12));
        content.addView(heading("Какво ще\nсготвим днес?", 30));
        Button products = button("По продукти  ›", true, view -> showWeb(Tab.TOOLS,
                Tab.TOOLS.label, Tab.TOOLS.path));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(44));
        params.topMargin = dp(9);
        content.addView(products, params);
        panel.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        return panel;
    }

    /**
     * Rebuilds the chips from the catalog in first-seen order. The list always starts with the
     * empty name, shown as the all-recipes chip; LinkedHashSet drops repeated categories and blank
     * ones are skipped. The chip equal to the current category is drawn as primary. Tapping a chip
     * stores its name and rebuilds both chips and list.
     */
    private void refreshCategories() {
        if (categories == null || adapter == null) {
            return;
        }
        categories.removeAllViews();
        LinkedHashSet<String> names = new LinkedHashSet<>();
        names.add("");
        for (RecipeRepository.Recipe recipe : recipes) {
            if (!recipe.category().trim().isEmpty()) {
                names.add(recipe.category());
            }
        }
        for (String name : names) {
            Button chip = button(name.isEmpty() ? "Всички" : name, name.equals(category), view -> {
                category = name;
                refreshCategories();
                refreshList();
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(44));
            params.rightMargin = dp(6);
            categories.addView(chip, params);
        }
    }

    /**
     * Filters the catalog for the current tab. SAVED keeps favorites only. RECIPES applies the
     * category and a lowercase substring match on title plus summary. Other tabs keep everything.
     * An empty query matches every recipe, because every string contains the empty string.
     */
    private void refreshList() {
        if (adapter == null) {
            return;
        }
        List<RecipeRepository.Recipe> shown = new ArrayList<>();
        String query = search.trim().toLowerCase(Locale.ROOT);
        for (RecipeRepository.Recipe recipe : recipes) {
            if (tab == Tab.SAVED && !favorites.contains(recipe.slug())) {
                continue;
            }
            if (tab == Tab.RECIPES && !category.isEmpty() && !category.equals(recipe.category())) {
                continue;
            }
            String searchable = (recipe.title() + " " + recipe.summary()).toLowerCase(Locale.ROOT);
            if (tab == Tab.RECIPES && !searchable.contains(query)) {
                continue;
            }
            shown.add(recipe);
        }
        // While a search or category is active the hero stays as the header but is shrunk to 1
        // pixel and hidden. The height check runs the re-layout and scroll-to-top only when the
        // state flips; for example, the first typed letter changes the height from dp(177) to 1
        // once, and later letters change nothing.
        if (hero != null) {
            boolean filtered = !query.isEmpty() || !category.isEmpty();
            int wanted = filtered ? 1 : dp(177);
            if (hero.getLayoutParams().height != wanted) {
                hero.setVisibility(filtered ? View.INVISIBLE : View.VISIBLE);
                hero.setLayoutParams(new AbsListView.LayoutParams(MATCH_PARENT, wanted));
                recipeList.setSelection(0);
            }
        }
        adapter.items = shown;
        adapter.notifyDataSetChanged();
        // The status text follows this order: loading with no data, then no catalog at all, then
        // no matches for the tab, then a count. A count of 1 takes the singular word and any other
        // count the plural, with the cached-copy note appended when offline.
        String text;
        if (loading && recipes.isEmpty()) {
            text = "Зареждане на рецепти…";
        } else if (recipes.isEmpty()) {
            text = "Каталогът е недостъпен. Провери връзката си.";
        } else if (shown.isEmpty()) {
            text = tab == Tab.SAVED ? "Запази рецепта, за да я намериш тук." : "Няма рецепти по това търсене.";
        } else {
            text = shown.size() + (shown.size() == 1 ? " рецепта" : " рецепти")
                    + (offline ? " · Запазено копие" : "");
        }
        status.setText(text);
        // The retry button appears only when there is no catalog and no request is running.
        catalogRetry.setVisibility(recipes.isEmpty() && !loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Guarded by loading, so repeated taps on retry do not start parallel requests. The callback
     * keeps the previous catalog on a null result and marks offline for a cached or failed load.
     * It then refreshes whatever screen is current and reopens a recipe saved before recreation,
     * if its slug is in the catalog.
     */
    private void loadCatalog() {
        if (loading) {
            return;
        }
        loading = true;
        refreshList();
        repository.catalog((value, cached) -> {
            // Reset before the destroyed check so the flag is cleared even when the result is
            // dropped.
            loading = false;
            if (isDestroyed()) {
                return;
            }
            if (value != null) {
                recipes = value;
            }
            offline = cached || value == null;
            refreshCategories();
            refreshList();
            if (restoreSlug != null) {
                String slug = restoreSlug;
                restoreSlug = null;
                for (RecipeRepository.Recipe recipe : recipes) {
                    if (recipe.slug().equals(slug)) {
                        showDetail(recipe);
                        break;
                    }
                }
            }
        });
    }

    /**
     * Shows the catalog fields at once, then adds summary, ingredients and steps when
     * repository.recipe answers. tab is left unchanged, so back returns to the list the recipe
     * came from.
     */
    private void showDetail(RecipeRepository.Recipe item) {
        clearScreen();
        detail = item;
        back.setVisibility(View.VISIBLE);
        title.setText("Рецепта");
        bottomNav();
        ScrollView scroller = new ScrollView(this);
        LinearLayout page = column();
        page.setPadding(dp(16), dp(16), dp(16), dp(25));
        scroller.addView(page);
        screen.addView(scroller, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        page.addView(text(item.category(), 13, PEACH, true));
        page.addView(heading(item.title(), 33));
        LinearLayout toolbar = row();
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        detailSave = button(saveLabel(item), true, view -> toggleSave(item));
        toolbar.addView(detailSave, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(44)));
        Button share = button("Сподели", false, view -> shareRecipe(item));
        LinearLayout.LayoutParams shareParams = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(44));
        shareParams.leftMargin = dp(9);
        toolbar.addView(share, shareParams);
        LinearLayout.LayoutParams toolbarParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        toolbarParams.topMargin = dp(12);
        toolbarParams.bottomMargin = dp(13);
        page.addView(toolbar, toolbarParams);

        // The picture is added only when RecipeRepository.trusted returns true for the image
        // value; otherwise the detail screen has no image.
        if (RecipeRepository.trusted(item.image())) {
            ImageView image = new ImageView(this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackground(box(CARD, LINE, 17));
            image.setClipToOutline(true);
            page.addView(image, new LinearLayout.LayoutParams(MATCH_PARENT, dp(205)));
            repository.photo(item.image(), image, 1000);
        }

        TextView metadata = text("Зареждане на рецептата…", 14, MUTED, false);
        metadata.setPadding(0, dp(13), 0, dp(9));
        page.addView(metadata);
        // Opens the recipe's own page as TOOLS. showWeb keeps detail set because the path matches,
        // so back can return to this recipe.
        Button source = button("Рецептата и цените на продуктите  ›", false,
                view -> showWeb(Tab.TOOLS, "Рецепта и оферти", item.path()));
        page.addView(source, new LinearLayout.LayoutParams(MATCH_PARENT, dp(47)));

        // Captures this screen's generation. If the user leaves before the callback, clearScreen
        // has already changed generation, and the late result is dropped instead of being added to
        // detached views.
        int token = generation;
        repository.recipe(item, (value, cached) -> {
            if (token != generation || isDestroyed()) {
                return;
            }
            if (value == null) {
                metadata.setText("Рецептата е недостъпна. Провери връзката си.");
                return;
            }
            // The time is omitted when minutes is 0 or less. For example, 40 gives the minutes, a
            // separator and the serving text, while 0 gives the serving text alone.
            String time = item.minutes() > 0 ? item.minutes() + " мин" : "";
            String line = time.isEmpty() ? value.serves()
                    : time + "  ·  " + value.serves();
            metadata.setText(line + (cached ? "  ·  Запазено копие" : ""));
            TextView summary = text(value.summary(), 15, MUTED, false);
            summary.setPadding(0, dp(11), 0, dp(8));
            // The summary is inserted just above the source button, so it sits under the metadata.
            // The headings, ingredients and steps that follow are appended after the button.
            if (!value.summary().trim().isEmpty()) {
                page.addView(summary, page.indexOfChild(source));
            }
            TextView ingredientsHeading = heading("Продукти", 25);
            ingredientsHeading.setPadding(0, dp(17), 0, dp(4));
            page.addView(ingredientsHeading);
            for (int i = 0; i < value.ingredients().size(); i++) {
                // Ticks are keyed by slug and position, so each recipe keeps its own checked
                // ingredients across visits and restarts.
                String key = item.slug() + ":" + i;
                CheckBox box = new CheckBox(this);
                box.setText(value.ingredients().get(i));
                box.setTextColor(INK);
                box.setTextSize(15);
                box.setMinHeight(dp(44));
                box.setChecked(checkedIngredients.contains(key));
                box.setOnCheckedChangeListener((button, checked) -> {
                    if (checked) {
                        checkedIngredients.add(key);
                    } else {
                        checkedIngredients.remove(key);
                    }
                    // The whole set is written as a fresh copy on every tick change.
                    settings.edit().putStringSet("ingredients",
                            new HashSet<>(checkedIngredients)).apply();
                });
                page.addView(box, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            }
            TextView stepsHeading = heading("Приготвяне", 25);
            stepsHeading.setPadding(0, dp(16), 0, dp(7));
            page.addView(stepsHeading);
            for (int i = 0; i < value.steps().size(); i++) {
                LinearLayout step = row();
                step.setPadding(0, dp(8), 0, dp(9));
                // Steps are numbered from 1 in display order, for example 1., 2., 3.
                TextView number = text((i + 1) + ".", 15, PEACH, true);
                step.addView(number, new LinearLayout.LayoutParams(dp(29), WRAP_CONTENT));
                TextView body = text(value.steps().get(i), 15, INK, false);
                step.addView(body, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                page.addView(step);
            }
        });
    }

    private String saveLabel(RecipeRepository.Recipe item) {
        return favorites.contains(item.slug()) ? "♥ Запазена" : "♡ Запази";
    }

    /**
     * Set.add returns false when the slug is already present. One call therefore both adds a new
     * favorite and detects an existing one, which is then removed.
     */
    private void toggleSave(RecipeRepository.Recipe item) {
        if (!favorites.add(item.slug())) {
            favorites.remove(item.slug());
        }
        settings.edit().putStringSet("favorites", new HashSet<>(favorites)).apply();
        // Only the detail button is relabelled here. List hearts update the next time the adapter
        // rebinds.
        detailSave.setText(saveLabel(item));
    }

    /**
     * Shares the title plus a link built from a fixed site base and the recipe path, offered
     * through the system chooser.
     */
    private void shareRecipe(RecipeRepository.Recipe item) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT,
                item.title() + "\n" + RecipeRepository.SITE + item.path());
        startActivity(Intent.createChooser(intent, "Сподели рецептата"));
    }

    /**
     * Replaces the screen with a GetFoodWeb page. detail survives only when the current recipe's
     * own page is opened as TOOLS, which lets navigateBack return to that recipe; every other web
     * page forgets it. The page stays invisible behind the loading text until loaded or failed
     * fires, and retry rebuilds this screen with the same arguments.
     */
    private void showWeb(Tab target, String label, String path) {
        hideKeyboard();
        clearScreen();
        if (!(detail != null && target == Tab.TOOLS && path.equals(detail.path()))) {
            detail = null;
        }
        tab = target;
        title.setText(label);
        back.setVisibility(View.VISIBLE);
        bottomNav();
        webPath = path;

        TextView waiting = text("Зареждане…", 15, MUTED, true);
        waiting.setGravity(Gravity.CENTER);
        LinearLayout errorPanel = column();
        errorPanel.setGravity(Gravity.CENTER);
        errorPanel.addView(text("Страницата е недостъпна", 18, INK, true));
        errorPanel.addView(button("Опитай отново", true,
                view -> showWeb(target, label, path)));
        errorPanel.setVisibility(View.GONE);
        web = new GetFoodWeb(this, new GetFoodWeb.Events() {
            @Override
            public void loaded() {
                // Events that arrive after clearScreen has nulled web are ignored.
                if (web == null) {
                    return;
                }
                waiting.setVisibility(View.GONE);
                errorPanel.setVisibility(View.GONE);
                web.view.setVisibility(View.VISIBLE);
            }

            @Override
            public void failed() {
                if (web == null) {
                    return;
                }
                waiting.setVisibility(View.GONE);
                web.view.setVisibility(View.INVISIBLE);
                errorPanel.setVisibility(View.VISIBLE);
            }

            @Override
            public void savePdf(byte[] data) {
                requestPdfDestination(data);
            }

            @Override
            public void enterFullscreen(View view) {
                showFullscreen(view);
            }

            @Override
            public void exitFullscreen() {
                hideFullscreen();
            }
        });
        // The web view is added first, so the loading text and the error panel stack above it in
        // the frame.
        web.view.setVisibility(View.INVISIBLE);
        screen.addView(web.view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        screen.addView(waiting, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        screen.addView(errorPanel, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        web.start(path);
    }

    /**
     * PDF bytes are kept in a fixed cache file while the system picker asks for a destination;
     * onActivityResult later copies and deletes that file. A write error, or no app to handle the
     * picker, ends with a toast.
     */
    private void requestPdfDestination(byte[] data) {
        try {
            File temporary = new File(getCacheDir(), "pending-shopping-list.pdf");
            Files.write(temporary.toPath(), data);
            Intent save = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/pdf")
                    .putExtra(Intent.EXTRA_TITLE, "getfood-spisak.pdf");
            startActivityForResult(save, SAVE_PDF);
        } catch (IOException | ActivityNotFoundException error) {
            toast("PDF файлът не може да се запише.");
        }
    }

    /**
     * Copies the cached file to the chosen document only on RESULT_OK with a URI, so a cancel
     * skips the copy and shows no toast. The finally block deletes the cache file in every
     * outcome, including cancel and failure.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != SAVE_PDF) {
            return;
        }
        File temporary = new File(getCacheDir(), "pending-shopping-list.pdf");
        try {
            if (result == RESULT_OK && data != null && data.getData() != null) {
                try (OutputStream output = getContentResolver()
                        .openOutputStream(data.getData(), "w")) {
                    // openOutputStream can return null; turning that into an IOException sends it
                    // to the same failure toast.
                    if (output == null) {
                        throw new IOException("Missing document");
                    }
                    Files.copy(temporary.toPath(), output);
                }
                toast("Списъкът е запазен като PDF.");
            }
        } catch (IOException error) {
            toast("PDF файлът не може да се запише.");
        } finally {
            temporary.delete();
        }
    }

    /**
     * Puts the view supplied by the page over the whole stage on black and hides shell. On Android
     * 11 and later it also hides the system bars, which a swipe can bring back for a moment.
     */
    private void showFullscreen(View view) {
        fullscreen = new FrameLayout(this);
        fullscreen.setBackgroundColor(Color.BLACK);
        fullscreen.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        stage.addView(fullscreen, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        shell.setVisibility(View.INVISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
                controller.hide(WindowInsets.Type.systemBars());
            }
        }
    }

    /**
     * Returns early when no overlay is shown, so a repeated exit event does nothing.
     */
    private void hideFullscreen() {
        if (fullscreen == null) {
            return;
        }
        stage.removeView(fullscreen);
        fullscreen = null;
        shell.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController controller = getWindow().getInsetsController();
            if (controller != null) {
                controller.show(WindowInsets.Type.systemBars());
            }
        }
    }

    /**
     * Back is handled in this order: history inside the web page first. Then a web page opened
     * from a recipe returns to that recipe under RECIPES, a detail returns to its list tab, and
     * any other tab goes to RECIPES. Only from the RECIPES list does the activity finish.
     */
    private void navigateBack() {
        if (web != null && web.back()) {
            return;
        }
        if (web != null && detail != null) {
            // Setting RECIPES first means that a further back from the reopened detail lands on
            // the recipe list rather than TOOLS.
            tab = Tab.RECIPES;
            showDetail(detail);
            return;
        }
        if (detail != null) {
            showRecipes(tab);
            return;
        }
        if (tab != Tab.RECIPES) {
            showRecipes(Tab.RECIPES);
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        navigateBack();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        state.putString("tab", tab.name());
        state.putString("search", search);
        state.putString("category", category);
        state.putString("webPath", webPath);
        // A detail slug is saved only while the detail screen itself is shown. A web page opened
        // from a recipe is restored through tab and webPath instead.
        if (detail != null && web == null) {
            state.putString("detail", detail.slug());
        }
        super.onSaveInstanceState(state);
    }

    @Override
    protected void onPause() {
        // The page is paused and resumed together with the activity, but only while one is shown.
        if (web != null) {
            web.view.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) {
            web.view.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        // clearScreen closes any web page and invalidates pending callbacks before the repository
        // is closed.
        clearScreen();
        repository.close();
        super.onDestroy();
    }

    /**
     * Hides the keyboard for whichever view has focus and drops that focus. It does nothing when
     * no view is focused.
     */
    private void hideKeyboard() {
        View current = getCurrentFocus();
        if (current != null) {
            InputMethodManager input = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            input.hideSoftInputFromWindow(current.getWindowToken(), 0);
            current.clearFocus();
        }
    }

    /**
     * Adapter over the filtered list that refreshList assigns to items; item ids are simply
     * positions.
     */
    private final class RecipeAdapter extends BaseAdapter {
        private List<RecipeRepository.Recipe> items = Collections.emptyList();

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public RecipeRepository.Recipe getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A recycled view is reused only if it is a RecipeRow. Its text is rebound, and the
         * repository is asked to load this position's photo into the same image view, so a
         * recycled row gets its new picture from that call.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RecipeRow row = convertView instanceof RecipeRow recycled ? recycled : new RecipeRow();
            RecipeRepository.Recipe item = getItem(position);
            row.name.setText(item.title());
            // The meta line reads category, an optional time and a heart for favorites. Because
            // favorites are read at bind time, any notifyDataSetChanged after a change shows the
            // current heart.
            String time = item.minutes() > 0 ? "  ·  " + item.minutes() + " мин" : "";
            row.meta.setText(item.category() + time
                    + (favorites.contains(item.slug()) ? "  ♥" : ""));
            repository.photo(item.image(), row.image, 300);
            return row;
        }
    }

    /**
     * One card row: a fixed-size image on the left and a weighted column with a title of up to
     * three lines and the meta line below it.
     */
    private final class RecipeRow extends LinearLayout {
        final ImageView image;
        final TextView name;
        final TextView meta;

        RecipeRow() {
            super(MainActivity.this);
            setPadding(0, dp(4), 0, dp(4));
            LinearLayout panel = row();
            panel.setGravity(Gravity.CENTER_VERTICAL);
            panel.setPadding(dp(8), dp(8), dp(11), dp(8));
            panel.setBackground(box(CARD, LINE, 15));
            addView(panel, new LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            image = new ImageView(MainActivity.this);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackground(box(PAPER, 0, 10));
            image.setClipToOutline(true);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                    dp(92), dp(78));
            imageParams.rightMargin = dp(12);
            panel.addView(image, imageParams);
            LinearLayout copy = column();
            panel.addView(copy, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            name = text("", 17, INK, true);
            name.setMaxLines(3);
            name.setEllipsize(TextUtils.TruncateAt.END);
            meta = text("", 12, MUTED, false);
            meta.setPadding(0, dp(5), 0, 0);
            copy.addView(name);
            copy.addView(meta);
        }
    }

    /**
     * Converts density-independent units to pixels with rounding; for example, 44 at density 2.75
     * gives 121.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout row() {
        return new LinearLayout(this);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * bold selects the medium sans-serif face rather than a bold style.
     */
    private TextView text(String value, int size, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) {
            view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        }
        return view;
    }

    private TextView heading(String value, int size) {
        TextView view = text(value, size, INK, false);
        view.setTypeface(Typeface.create("serif", Typeface.NORMAL));
        return view;
    }

    /**
     * Primary buttons are lime with dark text; the others are card-coloured with a line border.
     * Minimum sizes are cleared so the buttons shrink to their labels and the caller's layout
     * params decide their size.
     */
    private Button button(String label, boolean primary, View.OnClickListener action) {
        Button value = new Button(this);
        value.setAllCaps(false);
        value.setText(label);
        value.setTextColor(primary ? DARK : INK);
        value.setTextSize(13);
        value.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        value.setMinWidth(0);
        value.setMinimumWidth(0);
        value.setMinHeight(0);
        value.setPadding(dp(12), 0, dp(12), 0);
        value.setBackground(box(primary ? LIME : CARD, primary ? LIME : LINE, 18));
        value.setOnClickListener(action);
        return value;
    }

    /**
     * Rounded rectangle whose radius is given in dp. A border of 0 skips the stroke, which is how
     * borderless boxes are requested.
     */
    private GradientDrawable box(int fill, int border, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill);
        drawable.setCornerRadius(dp(radius));
        if (border != 0) {
            drawable.setStroke(dp(1), border);
        }
        return drawable;
    }

    /**
     * Adds a full-width divider 1 dp high to the parent.
     */
    private void line(LinearLayout parent) {
        View value = new View(this);
        value.setBackgroundColor(LINE);
        parent.addView(value, new LinearLayout.LayoutParams(MATCH_PARENT, dp(1)));
    }

    void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
}
