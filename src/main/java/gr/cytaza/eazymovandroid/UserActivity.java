package gr.cytaza.eazymovandroid;

public class UserActivity extends MyFragment {
}
