package gr.cytaza.eazymovandroid;

public class StationsActivity extends MyFragment {
}
