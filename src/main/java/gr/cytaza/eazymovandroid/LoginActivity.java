package gr.cytaza.eazymovandroid;

public class LoginActivity extends MyFragment {
}
