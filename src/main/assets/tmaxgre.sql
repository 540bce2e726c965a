-- Source of src/main/assets/tmaxgre.db, the database the app copies on first launch (AppDatabaseHelper).
-- Rebuild: rm -f src/main/assets/tmaxgre.db && sqlite3 src/main/assets/tmaxgre.db < src/main/assets/tmaxgre.sql
-- Content of paid actions is left out on purpose: stubs/backend/data/premium.json delivers it (request 6).
PRAGMA page_size = 1024;
PRAGMA user_version = 2;
BEGIN TRANSACTION;

CREATE TABLE android_metadata (locale TEXT);
INSERT INTO android_metadata VALUES ('en_US');

-- Catalog
CREATE TABLE course (course_id INTEGER PRIMARY KEY, course_name TEXT);
CREATE TABLE filter (filter_id INTEGER PRIMARY KEY, filter_name TEXT);
CREATE TABLE course_filters (course_id INTEGER, filter_id INTEGER, filter_order INTEGER, PRIMARY KEY (course_id, filter_id));
CREATE TABLE category (cat_id INTEGER PRIMARY KEY, cat_name TEXT);
CREATE TABLE filter_categories (filter_id INTEGER, cat_id INTEGER, cat_order INTEGER, PRIMARY KEY (filter_id, cat_id));
CREATE TABLE assignment (as_id INTEGER PRIMARY KEY, as_name TEXT);
CREATE TABLE cat_assignments (cat_id INTEGER, as_id INTEGER, as_order INTEGER, PRIMARY KEY (cat_id, as_id));
-- act_type_id: 1 passage, 2 timed drill, 3 flashcards, 5 lesson, 6 workbook, 7 writing drill
CREATE TABLE action (act_id INTEGER PRIMARY KEY, action_name TEXT, act_type_id INTEGER);
CREATE TABLE as_actions (as_id INTEGER, act_id INTEGER, act_order INTEGER, PRIMARY KEY (as_id, act_id));
CREATE TABLE action_free (act_id INTEGER PRIMARY KEY);
CREATE TABLE action_passage (act_id INTEGER PRIMARY KEY, passage_id INTEGER);
CREATE TABLE action_groups (act_id INTEGER, qgroup_id INTEGER, qgroup_order INTEGER, PRIMARY KEY (act_id, qgroup_id));
-- item_type_id: 1 passage, 2 question group
CREATE TABLE action_lessons (act_id INTEGER, item_id INTEGER, item_type_id INTEGER, item_name TEXT, lgroup_order INTEGER,
  PRIMARY KEY (act_id, item_id, item_type_id));
CREATE TABLE action_flashcards (act_id INTEGER, fc_id INTEGER, fc_order INTEGER, PRIMARY KEY (act_id, fc_id));
CREATE TABLE action_instructions (act_id INTEGER PRIMARY KEY, act_instructions TEXT NOT NULL,
  action_instructions_ts TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP);

-- Content
CREATE TABLE passage (passage_id INTEGER PRIMARY KEY, passage TEXT);
CREATE TABLE qgroup_passage (qgroup_id INTEGER PRIMARY KEY, passage_id INTEGER);
CREATE TABLE qgroup_instructions (qgroup_id INTEGER PRIMARY KEY, instructions TEXT);
CREATE TABLE qgroup_questions (qgroup_id INTEGER, q_id INTEGER, question_order INTEGER, PRIMARY KEY (qgroup_id, q_id));
-- answer_type_id: 1 single choice, 2 multiple choice, 3 short answer, 6 fraction, 7 centred choice
CREATE TABLE question (q_id INTEGER PRIMARY KEY, question TEXT, answer_type_id INTEGER);
CREATE TABLE question_expl (q_id INTEGER, explanation TEXT, expl_type_id INTEGER, PRIMARY KEY (q_id, expl_type_id));
CREATE TABLE question_max_selected (q_id INTEGER PRIMARY KEY, max_selected_count INTEGER NOT NULL DEFAULT 1,
  question_max_selected_ts TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP);
-- answer_id counts from 0 within its question: a typed answer or a writing rating is saved as the index of the
-- matching correct answer (255: none), which the scoring queries compare with answer_id.
CREATE TABLE answer (answer_id INTEGER, q_id INTEGER, answer TEXT, correct INTEGER DEFAULT 0,
  answer_group INTEGER DEFAULT 0, answer_order INTEGER DEFAULT 0, PRIMARY KEY (q_id, answer_id));
CREATE TABLE flashcard (fc_id INTEGER PRIMARY KEY, qtext TEXT, atext TEXT);
CREATE TABLE content_styling (cnt_id INTEGER PRIMARY KEY, cnt_content TEXT);

-- Store
CREATE TABLE package (pack_id INTEGER PRIMARY KEY, app_id INTEGER, pack_name TEXT, pack_desc TEXT, pack_type TEXT,
  pack_duration TEXT, pack_price INTEGER);
CREATE TABLE purchase (pack_id INTEGER PRIMARY KEY, purchase_ts TIMESTAMP DEFAULT CURRENT_TIMESTAMP);

-- User progress (written by the app, exported by exportChangesSince)
CREATE TABLE answered_mc (act_id INTEGER, qgroup_id INTEGER, q_id INTEGER, answer_id INTEGER, session_idx INTEGER,
  answer_short TEXT DEFAULT '', answered_mc_ts TIMESTAMP DEFAULT CURRENT_TIMESTAMP,
  PRIMARY KEY (act_id, qgroup_id, q_id, answer_id, session_idx));
CREATE TABLE answered_mc_time (act_id INTEGER, qgroup_id INTEGER, q_id INTEGER, answered_time INTEGER,
  answered_mc_time_ts TIMESTAMP DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY (act_id, qgroup_id, q_id));
-- fc_answer_type_id: 1 mastered, 2 don't know, 3 somewhat
CREATE TABLE answered_fc (act_id INTEGER, fc_id INTEGER, fc_answer_type_id INTEGER, session_idx INTEGER,
  answered_fc_ts TIMESTAMP DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY (act_id, fc_id, session_idx));
CREATE TABLE passage_complete (passage_id INTEGER PRIMARY KEY, passage_complete INTEGER,
  passage_complete_ts TIMESTAMP DEFAULT CURRENT_TIMESTAMP);
-- item_type_id: 2 question, 3 flashcard
CREATE TABLE favorited (item_id INTEGER, item_type_id INTEGER, favorited INTEGER,
  favorited_ts TIMESTAMP DEFAULT CURRENT_TIMESTAMP, PRIMARY KEY (item_id, item_type_id));

-- ===== Course outline =====
INSERT INTO course VALUES (1, 'GRE Prep');
INSERT INTO filter VALUES (1, 'Quantitative'), (2, 'Writing'), (3, 'Vocab'), (4, 'Verbal');
INSERT INTO course_filters VALUES (1, 4, 0), (1, 1, 1), (1, 3, 2), (1, 2, 3);
INSERT INTO category VALUES
  (10, 'Reading Comprehension'), (11, 'Text Completion'),
  (20, 'Arithmetic'), (21, 'Algebra'),
  (30, 'Word Lists'),
  (40, 'Grammar and Style');
INSERT INTO filter_categories VALUES (4, 10, 0), (4, 11, 1), (1, 20, 0), (1, 21, 1), (3, 30, 0), (2, 40, 0);
INSERT INTO assignment VALUES
  (101, 'Reading Basics'), (102, 'Reading Practice'), (111, 'Completing the Text'),
  (201, 'Number Properties'), (202, 'Fractions and Ratios'), (211, 'Linear Equations'),
  (301, 'Core Words'),
  (401, 'Sentence Correction');
INSERT INTO cat_assignments VALUES
  (10, 101, 0), (10, 102, 1), (11, 111, 0),
  (20, 201, 0), (20, 202, 1), (21, 211, 0),
  (30, 301, 0),
  (40, 401, 0);

INSERT INTO action VALUES
  (1001, 'Reading Strategies', 1),
  (1002, 'Main Idea Questions', 5),
  (1003, 'Reading Drill 1', 2),
  (1004, 'Inference and Tone', 1),
  (1005, 'Inference Questions', 5),
  (1006, 'Reading Drill 2', 2),
  (1011, 'Text Completion Workbook 1', 6),
  (1012, 'Text Completion Workbook 2', 6),
  (1021, 'Integers and Divisibility', 1),
  (1022, 'Arithmetic Drill 1', 2),
  (1023, 'Arithmetic Drill 2', 2),
  (1024, 'Working with Fractions', 5),
  (1025, 'Ratios and Proportions', 5),
  (1026, 'Solving Linear Equations', 1),
  (1027, 'Algebra Workbook', 6),
  (1031, 'Core Words Deck 1', 3),
  (1032, 'Core Words Deck 2', 3),
  (1041, 'Subject-Verb Agreement', 7),
  (1042, 'Parallel Structure', 7),
  (1043, 'Writing Clear Sentences', 1);
INSERT INTO as_actions VALUES
  (101, 1001, 0), (101, 1002, 1), (101, 1003, 2),
  (102, 1004, 0), (102, 1005, 1), (102, 1006, 2),
  (111, 1011, 0), (111, 1012, 1),
  (201, 1021, 0), (201, 1022, 1), (201, 1023, 2),
  (202, 1024, 0), (202, 1025, 1),
  (211, 1026, 0), (211, 1027, 1),
  (301, 1031, 0), (301, 1032, 1),
  (401, 1043, 0), (401, 1041, 1), (401, 1042, 2);
INSERT INTO action_free VALUES (1001), (1002), (1003), (1011), (1021), (1022), (1024), (1027), (1031), (1041), (1043);

-- Links of every action, paid ones included (removeUnpurchasedContent keeps links, and the catalog counts questions by them)
INSERT INTO action_passage VALUES (1001, 5001), (1004, 5005), (1021, 5021), (1026, 5024), (1043, 5041);
INSERT INTO action_lessons VALUES
  (1002, 5002, 1, 'Finding the Main Idea', 0), (1002, 3001, 2, 'Worked Examples', 1),
  (1005, 5006, 1, 'Reading Between the Lines', 0), (1005, 3003, 2, 'Worked Examples', 1),
  (1024, 5022, 1, 'Fraction Basics', 0), (1024, 3024, 2, 'Worked Examples', 1),
  (1025, 5023, 1, 'Ratio Basics', 0), (1025, 3025, 2, 'Worked Examples', 1);
INSERT INTO action_groups VALUES
  (1003, 3002, 0), (1006, 3004, 0),
  (1011, 3011, 0), (1011, 3012, 1), (1012, 3013, 0),
  (1022, 3021, 0), (1022, 3022, 1), (1023, 3023, 0),
  (1027, 3026, 0),
  (1041, 3041, 0), (1042, 3042, 0);
INSERT INTO action_flashcards VALUES
  (1031, 7001, 0), (1031, 7002, 1), (1031, 7003, 2), (1031, 7004, 3),
  (1031, 7005, 4), (1031, 7006, 5), (1031, 7007, 6), (1031, 7008, 7),
  (1032, 7011, 0), (1032, 7012, 1), (1032, 7013, 2), (1032, 7014, 3),
  (1032, 7015, 4), (1032, 7016, 5), (1032, 7017, 6), (1032, 7018, 7);

INSERT INTO qgroup_passage VALUES (3001, 5003), (3002, 5004), (3003, 5007), (3004, 5008), (3022, 5025);
INSERT INTO qgroup_instructions VALUES
  (3001, 'Read the passage, then answer each question. Check the explanation after each one.'),
  (3002, 'Questions 1 to 3 are based on the passage. Select the best answer for each question.'),
  (3003, 'Read the passage, then answer each question. Check the explanation after each one.'),
  (3004, 'Questions 1 to 3 are based on the passage. Select the best answer for each question.'),
  (3011, 'For each blank, select one entry from the column of choices. Fill the blank in the way that best completes the text.'),
  (3012, 'Complete each text, or select the two choices that give sentences alike in meaning.'),
  (3013, 'For each blank, select one entry from the corresponding column of choices. Fill all blanks in the way that best completes the text.'),
  (3021, 'Solve each problem. Select the best answer or enter your answer in the box.'),
  (3022, 'Questions 1 to 3 are based on the table of book sales.'),
  (3023, 'Solve each problem. Select the best answer or enter your answer in the box.'),
  (3024, 'Work through each example, then compare your answer with the explanation.'),
  (3025, 'Work through each example, then compare your answer with the explanation.'),
  (3026, 'Solve each equation. Select or enter your answer.'),
  (3041, 'Each sentence contains one error. Edit the sentence to correct it, then compare your version with the answer.'),
  (3042, 'Each sentence breaks parallel structure. Edit the sentence to correct it, then compare your version with the answer.');
INSERT INTO qgroup_questions VALUES
  (3001, 30011, 0), (3001, 30012, 1),
  (3002, 30021, 0), (3002, 30022, 1), (3002, 30023, 2),
  (3003, 30031, 0), (3003, 30032, 1),
  (3004, 30041, 0), (3004, 30042, 1), (3004, 30043, 2),
  (3011, 30111, 0), (3011, 30112, 1),
  (3012, 30121, 0), (3012, 30122, 1), (3012, 30123, 2),
  (3013, 30131, 0), (3013, 30132, 1),
  (3021, 30211, 0), (3021, 30212, 1), (3021, 30213, 2),
  (3022, 30221, 0), (3022, 30222, 1), (3022, 30223, 2),
  (3023, 30231, 0), (3023, 30232, 1), (3023, 30233, 2),
  (3024, 30241, 0), (3024, 30242, 1),
  (3025, 30251, 0), (3025, 30252, 1),
  (3026, 30261, 0), (3026, 30262, 1), (3026, 30263, 2), (3026, 30264, 3),
  (3041, 30411, 0), (3041, 30412, 1), (3041, 30413, 2),
  (3042, 30421, 0), (3042, 30422, 1), (3042, 30423, 2);
-- 2 = pick exactly two (sentence equivalence), 255 = select all that apply
INSERT INTO question_max_selected (q_id, max_selected_count, question_max_selected_ts) VALUES
  (30023, 255, '2021-01-15 00:00:00'), (30043, 255, '2021-01-15 00:00:00'), (30122, 2, '2021-01-15 00:00:00'),
  (30222, 255, '2021-01-15 00:00:00'), (30263, 255, '2021-01-15 00:00:00');

-- ===== Free content =====
INSERT INTO passage VALUES
(5001, '<h3>Reading Strategies</h3><p>GRE passages are short, dense and written for educated readers. You never need outside knowledge: every correct answer is supported by the text.</p><p><b>Read actively.</b> After each paragraph, sum up in one sentence what it did. Did it make a claim, give evidence, or raise an objection?</p><p><b>Watch the signal words.</b> <i>However</i>, <i>yet</i> and <i>although</i> mark a change of direction. <i>Moreover</i> and <i>furthermore</i> add support. <i>Therefore</i> and <i>thus</i> mark a conclusion.</p><p><b>Answer the question asked.</b> A choice can be true and still be wrong if it does not answer the question.</p>'),
(5002, '<p>The <b>main idea</b> is the point the whole passage is built to make. It is broader than any single paragraph and narrower than the general topic.</p><p>To find it, ask: if the author could keep only one sentence, which would it be? Wrong answers tend to be <i>too narrow</i> (a detail from one paragraph), <i>too broad</i> (a whole field of study), or <i>distorted</i> (a claim the author mentions only to reject).</p>'),
(5003, '<p>Bees are often praised as the great pollinators of the natural world, but in many ecosystems flies do a comparable share of the work. Because flies stay active in cooler and wetter weather than bees, they keep visiting flowers on days when bees remain in the hive. Ecologists who overlook flies may therefore underestimate how resilient pollination really is.</p>'),
(5004, '<p>For most of the twentieth century, historians pictured the medieval village as a closed world whose people rarely travelled beyond the nearest market town. Recent studies of parish records have complicated this picture. Marriage registers show that many brides and grooms came from outside the parish, and tax rolls list craftsmen who moved between several towns within a single decade.</p><p>These findings do not mean that villagers were as mobile as modern commuters. Most journeys were short, and many people did stay put. But the old image of isolation seems to owe more to the sources historians chose to read than to the lives villagers actually led.</p>'),
(5021, '<h3>Integers and Divisibility</h3><p>An <b>integer</b> is a whole number: ..., -2, -1, 0, 1, 2, ... Zero is even, and it is neither positive nor negative.</p><p>An integer n is <b>divisible</b> by d when n divided by d is also an integer. Two quick tests: a number is divisible by 3 when the sum of its digits is divisible by 3, and by 4 when its last two digits form a number divisible by 4.</p><p>A <b>prime</b> number has exactly two positive divisors, 1 and itself. The first primes are 2, 3, 5, 7, 11 and 13. The number 1 is not prime, and 2 is the only even prime.</p>'),
(5022, '<p>A fraction a/b means a parts out of b equal parts. To <b>simplify</b> a fraction, divide the numerator and the denominator by their greatest common factor: 12/18 becomes 2/3 after dividing both by 6.</p><p>To <b>add</b> fractions, first give them a common denominator: 1/4 + 1/6 = 3/12 + 2/12 = 5/12. To <b>multiply</b>, multiply straight across: 2/3 &times; 3/5 = 6/15 = 2/5. To <b>divide</b>, multiply by the reciprocal of the second fraction.</p>'),
(5025, '<p>Books sold by a small shop in one year</p><table border="1" cellpadding="4"><tr><th>Quarter</th><th>Fiction</th><th>Non-fiction</th></tr><tr><td>Q1</td><td>120</td><td>80</td></tr><tr><td>Q2</td><td>150</td><td>90</td></tr><tr><td>Q3</td><td>90</td><td>110</td></tr><tr><td>Q4</td><td>240</td><td>120</td></tr></table>'),
(5041, '<h3>Writing Clear Sentences</h3><p>Every sentence needs a subject and a verb that <b>agree in number</b>. "The list of items <b>is</b> long" is correct because the subject is <i>list</i>, not <i>items</i>.</p><p>Keep items in a series <b>parallel</b>: "She likes hiking, swimming and to cycle" should be "She likes hiking, swimming and cycling."</p><p>Place modifiers next to the words they describe, and cut words that add nothing.</p>');

INSERT INTO question VALUES
(30011, 'Which of the following best states the main idea of the passage?', 1),
(30012, 'The author mentions cooler and wetter weather primarily in order to', 1),
(30021, 'The primary purpose of the passage is to', 1),
(30022, 'According to the passage, which of the following suggests that medieval villagers were not entirely isolated?', 1),
(30023, 'Which of the following can be inferred from the passage? Consider each choice separately and select all that apply.', 2),
(30111, 'Although the scientist''s early papers were ignored, her later work was so ______ that it changed the direction of the entire field.', 7),
(30112, 'The manager''s ______ manner put new employees at ease on their first day.', 7),
(30121, 'The novel''s plot is (i) ______, but its characters are so (ii) ______ that few readers notice.', 7),
(30122, 'The senator was known for her ______: she rarely used ten words where three would do.', 2),
(30123, 'The evidence was ______, so the jury could not agree on a verdict.', 1),
(30211, 'Which of the following numbers is divisible by both 3 and 4?', 1),
(30212, 'What is the sum of all the prime numbers less than 20?', 3),
(30213, 'A class has 12 boys and 18 girls. What fraction of the class are boys? Give your answer in lowest terms.', 6),
(30221, 'What percent of all the books sold during the year were fiction?', 1),
(30222, 'In which quarters did the shop sell more fiction than non-fiction? Select all that apply.', 2),
(30223, 'By what percent did total book sales rise from Q3 to Q4?', 3),
(30241, 'What is 1/4 + 1/6? Give your answer in lowest terms.', 6),
(30242, 'What is 2/5 of 40?', 3),
(30261, 'If 4x - 7 = 21, what is the value of x?', 3),
(30262, 'If 2(y + 3) = 18, then y =', 1),
(30263, 'Which of the following values of x satisfy x<sup>2</sup> = 9? Select all that apply.', 2),
(30264, 'If 3x = 2, what is the value of x? Give your answer as a fraction.', 6),
(30411, 'The box of old letters were found in the attic.', 3),
(30412, 'Neither the teacher nor the students was ready for the test.', 3),
(30413, 'Each of the players have a locker.', 3);

INSERT INTO question_expl VALUES
(30011, 'The passage argues that flies do much of the pollinating work usually credited to bees. The other choices are either details or claims the passage never makes.', 1),
(30012, 'The weather detail explains how flies keep pollinating on days when bees stay in the hive, which supports the main claim.', 1),
(30021, 'The first paragraph presents an older view and the new evidence against it; the second weighs what that evidence shows. Choice C describes this structure.', 1),
(30022, 'The marriage registers show partners coming from outside the parish. The fact that most journeys were short points the other way.', 1),
(30023, 'A and B follow from the passage: earlier historians read other sources, and tax rolls list craftsmen working in several towns. C contradicts the statement that most journeys were short.', 1),
(30111, 'The word "although" sets up a contrast with work that was ignored, and the work changed the field, so it must have been influential.', 1),
(30112, 'Putting people at ease calls for a friendly manner. Affable means friendly and easy to talk to.', 1),
(30121, 'The word "but" contrasts the plot with the characters, and readers not noticing suggests the plot is a weakness. A predictable plot can be forgiven when the characters are vivid.', 1),
(30122, 'The second half of the sentence describes someone who uses few words. Concision and brevity both fit and give sentences alike in meaning.', 1),
(30123, 'A jury that cannot agree has evidence that points more than one way, so the evidence was ambiguous.', 1),
(30211, '132 / 3 = 44 and 132 / 4 = 33. Each of the other numbers fails at least one of the two tests.', 1),
(30212, 'The primes below 20 are 2, 3, 5, 7, 11, 13, 17 and 19. Their sum is 77.', 1),
(30213, 'There are 12 + 18 = 30 students, so the fraction is 12/30, which simplifies to 2/5.', 1),
(30221, 'Fiction: 120 + 150 + 90 + 240 = 600. All books: 600 + 400 = 1000. 600 out of 1000 is 60%.', 1),
(30222, 'Fiction beat non-fiction in Q1 (120 to 80), Q2 (150 to 90) and Q4 (240 to 120), but not in Q3 (90 to 110).', 1),
(30223, 'Q3 total is 200 and Q4 total is 360. The increase is 160, and 160 / 200 = 0.8, so sales rose by 80 percent.', 1),
(30241, 'Use the common denominator 12: 3/12 + 2/12 = 5/12.', 1),
(30242, 'One fifth of 40 is 8, so two fifths is 16.', 1),
(30261, 'Add 7 to both sides: 4x = 28. Divide by 4: x = 7.', 1),
(30262, 'Divide both sides by 2: y + 3 = 9, so y = 6.', 1),
(30263, 'Both 3 &times; 3 and (-3) &times; (-3) equal 9.', 1),
(30264, 'Divide both sides by 3: x = 2/3.', 1),
(30411, 'The subject is "box", which is singular, so the verb must be "was".', 1),
(30412, 'With "neither ... nor", the verb agrees with the nearer subject, "students", so it must be "were".', 1),
(30413, '"Each" is singular, so the verb must be "has".', 1);

INSERT INTO answer (answer_id, q_id, answer, correct, answer_group, answer_order) VALUES
(0, 30011, 'Bees are the most important pollinators in every ecosystem.', 0, 0, 0),
(1, 30011, 'Flies play a larger part in pollination than is often recognised.', 1, 0, 1),
(2, 30011, 'Flies prefer cold weather to warm weather.', 0, 0, 2),
(3, 30011, 'Ecologists should stop studying bees.', 0, 0, 3),
(4, 30011, 'Pollination is declining in many ecosystems.', 0, 0, 4),
(0, 30012, 'explain how flies can pollinate when bees do not', 1, 0, 0),
(1, 30012, 'show that bees are poorly suited to most climates', 0, 0, 1),
(2, 30012, 'describe the places where flies build their nests', 0, 0, 2),
(3, 30012, 'argue that weather has little effect on pollination', 0, 0, 3),
(0, 30021, 'describe daily life in a medieval market town', 0, 0, 0),
(1, 30021, 'argue that medieval villagers travelled as much as people do today', 0, 0, 1),
(2, 30021, 'show how new evidence has challenged an older view of village life', 1, 0, 2),
(3, 30021, 'criticise historians for ignoring tax records altogether', 0, 0, 3),
(4, 30021, 'explain how medieval marriages were arranged', 0, 0, 4),
(0, 30022, 'Most journeys were short.', 0, 0, 0),
(1, 30022, 'Many brides and grooms came from outside the parish.', 1, 0, 1),
(2, 30022, 'Historians preferred certain kinds of sources.', 0, 0, 2),
(3, 30022, 'Many people stayed in one place.', 0, 0, 3),
(0, 30023, 'Earlier historians relied on sources other than parish records.', 1, 0, 0),
(1, 30023, 'Some craftsmen worked in more than one town.', 1, 0, 1),
(2, 30023, 'Most villagers made long journeys every year.', 0, 0, 2),
(0, 30111, 'obscure', 0, 0, 0),
(1, 30111, 'influential', 1, 0, 1),
(2, 30111, 'tentative', 0, 0, 2),
(3, 30111, 'derivative', 0, 0, 3),
(4, 30111, 'brief', 0, 0, 4),
(0, 30112, 'affable', 1, 0, 0),
(1, 30112, 'brusque', 0, 0, 1),
(2, 30112, 'aloof', 0, 0, 2),
(3, 30112, 'pedantic', 0, 0, 3),
(4, 30112, 'erratic', 0, 0, 4),
(0, 30121, 'predictable', 1, 0, 0),
(1, 30121, 'intricate', 0, 0, 1),
(2, 30121, 'original', 0, 0, 2),
(3, 30121, 'vivid', 1, 1, 0),
(4, 30121, 'flat', 0, 1, 1),
(5, 30121, 'forgettable', 0, 1, 2),
(0, 30122, 'verbosity', 0, 0, 0),
(1, 30122, 'concision', 1, 0, 1),
(2, 30122, 'candour', 0, 0, 2),
(3, 30122, 'brevity', 1, 0, 3),
(4, 30122, 'charm', 0, 0, 4),
(5, 30122, 'timidity', 0, 0, 5),
(0, 30123, 'conclusive', 0, 0, 0),
(1, 30123, 'ambiguous', 1, 0, 1),
(2, 30123, 'overwhelming', 0, 0, 2),
(3, 30123, 'irrelevant', 0, 0, 3),
(4, 30123, 'fabricated', 0, 0, 4),
(0, 30211, '126', 0, 0, 0),
(1, 30211, '132', 1, 0, 1),
(2, 30211, '142', 0, 0, 2),
(3, 30211, '150', 0, 0, 3),
(4, 30211, '164', 0, 0, 4),
(0, 30212, '77', 1, 0, 0),
(0, 30213, '2/5', 1, 0, 0),
(0, 30221, '40%', 0, 0, 0),
(1, 30221, '50%', 0, 0, 1),
(2, 30221, '60%', 1, 0, 2),
(3, 30221, '66%', 0, 0, 3),
(4, 30221, '75%', 0, 0, 4),
(0, 30222, 'Q1', 1, 0, 0),
(1, 30222, 'Q2', 1, 0, 1),
(2, 30222, 'Q3', 0, 0, 2),
(3, 30222, 'Q4', 1, 0, 3),
(0, 30223, '80', 1, 0, 0),
(0, 30241, '5/12', 1, 0, 0),
(0, 30242, '16', 1, 0, 0),
(0, 30261, '7', 1, 0, 0),
(0, 30262, '3', 0, 0, 0),
(1, 30262, '6', 1, 0, 1),
(2, 30262, '9', 0, 0, 2),
(3, 30262, '12', 0, 0, 3),
(4, 30262, '15', 0, 0, 4),
(0, 30263, '-3', 1, 0, 0),
(1, 30263, '0', 0, 0, 1),
(2, 30263, '3', 1, 0, 2),
(3, 30263, '9', 0, 0, 3),
(0, 30264, '2/3', 1, 0, 0),
(0, 30411, 'The box of old letters was found in the attic.', 1, 0, 0),
(0, 30412, 'Neither the teacher nor the students were ready for the test.', 1, 0, 0),
(0, 30413, 'Each of the players has a locker.', 1, 0, 0);

INSERT INTO flashcard VALUES
(7001, 'ameliorate', 'to make a bad situation better'),
(7002, 'laconic', 'using very few words'),
(7003, 'obdurate', 'stubbornly refusing to change one''s mind'),
(7004, 'prodigal', 'spending money or resources wastefully'),
(7005, 'equivocate', 'to speak vaguely so as to avoid committing oneself'),
(7006, 'lucid', 'clear and easy to understand'),
(7007, 'pragmatic', 'dealing with things in a practical rather than a theoretical way'),
(7008, 'ephemeral', 'lasting for a very short time');

INSERT INTO content_styling VALUES (1, 'body { font-family: sans-serif; font-size: 16px; line-height: 1.5; color: #333333; } h3 { color: #1f5f8b; } table { border-collapse: collapse; } td, th { padding: 4px 8px; }');

INSERT INTO package VALUES
(30, 1, 'Monthly', 'Full access to every lesson and drill for one month', 'subscription', 'month', 1999),
(32, 1, '6 Months', 'Full access to every lesson and drill for six months', 'subscription', '6month', 8999);

COMMIT;
