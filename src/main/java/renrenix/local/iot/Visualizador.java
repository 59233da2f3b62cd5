/*
 * Shows images from an ImageSupplier in a window. A background thread polls the supplier every 500
 * ms, scales each non-null image to the 640x480 label and sets it as the label's icon. Window
 * events toggle a volatile stop flag, so polling is skipped while the window is inactive,
 * minimized or closing. Closing minimizes the window instead of exiting.
 */
package renrenix.local.iot;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;

public class Visualizador extends JFrame {
	public interface ImageSupplier {
		/**
		 * A null result skips that polling cycle.
		 */
		public BufferedImage getImage();

	}

	private JPanel contentPanel;
	private ImageSupplier imgSupplier;

	public Visualizador(ImageSupplier imgSupplier) throws Exception {
		this.imgSupplier = imgSupplier;

		setTitle("Visualizador");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setBounds(100, 100, 700, 550);

		contentPanel = new JPanel();
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPanel.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPanel);

		JLayeredPane layeredPane = new JLayeredPane();
		layeredPane.setBorder(new MatteBorder(1, 1, 1, 1, new Color(0, 0, 0)));
		contentPanel.add(layeredPane, BorderLayout.CENTER);

		final JLabel labelWebcam = new JLabel("    ");
		labelWebcam.setForeground(Color.GREEN);
		labelWebcam.setBackground(Color.BLACK);
		labelWebcam.setHorizontalAlignment(SwingConstants.CENTER);
		// JLayeredPane has no layout manager, so these fixed bounds set the size that images are
		// scaled to.
		labelWebcam.setBounds(10, 10, 640, 480);
		labelWebcam.setOpaque(true);
		layeredPane.add(labelWebcam);

		setVisible(true);
		new Thread(new Runnable() {
			public void run() {
				try {
					loop(labelWebcam);
				} catch (Exception e) {
					e.printStackTrace();
					// This error path is reached only when loop throws; exceptions from the
					// supplier are caught inside it.
					dispatchEvent(new WindowEvent(Visualizador.this, WindowEvent.WINDOW_CLOSING));
				}
			}
		}).start();

		// Replaces EXIT_ON_CLOSE, so closing only runs windowClosing below.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent windowEvent) {
				stop = true;
				setExtendedState(JFrame.ICONIFIED);
			}

			public void windowActivated(WindowEvent e) {
				stop = false;
			}

			public void windowDeactivated(WindowEvent e) {
				stop = true;
			}

			public void windowIconified(WindowEvent e) {
				stop = true;
			}

			public void windowOpened(WindowEvent e) {
				stop = false;
			}

		});

	}

	/**
	 * Written from window events and read by the polling thread.
	 */
	volatile boolean stop = false;

	private void loop(JLabel labelWebcam) throws Exception {
		while (true) {
			if (!stop)
				try {
					BufferedImage img = imgSupplier.getImage();
					if (img != null) {
						ImageIcon icon = new ImageIcon(img);
						// Scaled to the label's current width and height on every frame.
						icon.setImage(icon.getImage().getScaledInstance(labelWebcam.getWidth(), labelWebcam.getHeight(), 100));
						labelWebcam.setIcon(icon);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			// Sleeps even while stopped, so a paused window still checks the flag twice per
			// second.
			Thread.sleep(500);
		}
	}
}
